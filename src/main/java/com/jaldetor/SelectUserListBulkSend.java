/*
 * Holds one row of a user list for bulk sending: an icon, an ID, a name and a board message. The
 * values are set once in the constructor and only read through getters, since there are no
 * setters.
 */
package com.jaldetor;

import android.graphics.drawable.Drawable;

public class SelectUserListBulkSend {


    private Drawable img;
    private String targetID;
    private String TargetNaame;
    private String TargetBoardMsg;

    public SelectUserListBulkSend(Drawable Img, String ID, String Naame,String BoardMsg){
        this.img  = Img;
        this.targetID = ID;
        this.TargetNaame = Naame;
        this.TargetBoardMsg = BoardMsg;
    }

    public Drawable getImgs() {
        return img;
    }
    public String   getTargetID() {
        return targetID;
    }
    public String   getTargetNaame() {
        return TargetNaame;
    }
    public String   getTargetBoardMsg() {
        return TargetBoardMsg;
    }



}
