// Stand-in for the SDK's collage title: its text, font and colours.
package com.lanlaza.nexeditorsdk;

public interface nexCollageInfoTitle {
    int getTitleFillColor();
    void setTitleFillColor(int color);
    int getTitleStrokeColor();
    void setTitleStrokeColor(int color);
    int getTitleDropShadowColor();
    void setTitleDropShadowColor(int color);
    String getTitleFont();
    void setTitleFont(String fontId);
    String getTitle(String languageCode);
    void setTitle(String title);
}
