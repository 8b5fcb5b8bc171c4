/*
 * Holds one installed app for the home grid and the selection lists. The name and package start as
 * "", so a fresh entry compares without null.
 */
package com.example.gj_win8.ahcz;

import android.graphics.drawable.Drawable;

/**
 * One app of the lists: its name, icon and package; type 1 marks it selected.
 */
public class MyAppInfo {
    private String m_strAppName = "";
    private Drawable m_image;
    public String packageName = "";
    public int type = 0;

    public String getAppName() {
        return m_strAppName;
    }

    public void setAppName(String strAppName) {
        m_strAppName = strAppName;
    }

    public Drawable getImage() {
        return m_image;
    }

    public void setImage(Drawable image) {
        m_image = image;
    }
}
