/*
 * Holds one drawable image together with a target's ID, name, board message and profile bitmap,
 * all set once in the constructor and read back through getters.
 */
package com.jaldetor;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class Memo {

    private Drawable img;
    private String targetID;
    private String TargetNaame;
    private String TargetBoardMsg;
    private Bitmap TargetProfImg;



    /**
     * Stores the references as passed, with no null checks, so a caller that later changes the
     * Bitmap also changes what getTargetProfImg returns.
     */
    public Memo(Drawable img, String ID, String name, String Msg, Bitmap ProfImg) {
        this.img = img;
        targetID = ID;
        TargetNaame = name;
        TargetBoardMsg = Msg;
        TargetProfImg = ProfImg;

    }

    public Drawable getImgs() {
        return img;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getTargetNaame() { return TargetNaame; }

    public String getTargetBoardMsg() { return TargetBoardMsg; }

    public Bitmap getTargetProfImg() { return TargetProfImg; }




}
