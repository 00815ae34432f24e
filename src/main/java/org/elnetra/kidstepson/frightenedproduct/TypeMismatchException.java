/*
 * Checked exception that only passes its message string to Exception.
 */
package org.elnetra.kidstepson.frightenedproduct;

public class TypeMismatchException extends java.lang.Exception {

	/**
	 * コンストラクタ
	 * 
	 * @param str String型のエラー文字列
	 */
	public TypeMismatchException(String str){
		super(str);
	}
}
