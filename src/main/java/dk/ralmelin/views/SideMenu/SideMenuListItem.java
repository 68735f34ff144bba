/*
 * Holds one drawer row as two resource ids, a string for the label and a drawable for the icon,
 * both set once in the constructor.
 */
package dk.ralmelin.views.SideMenu;

public class SideMenuListItem {

    private int mText;
    private int mImageResource;

    public SideMenuListItem(int text, int imageResource) {
        mText = text;
        mImageResource = imageResource;

    }

    public int getText(){
        return mText;
    }

    public int getImageResource(){
        return mImageResource;
    }
}
