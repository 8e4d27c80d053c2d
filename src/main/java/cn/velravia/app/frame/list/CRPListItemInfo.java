/*
 * Plain holder for one list item's index, position, size and check flag; vSetRect assigns all four
 * geometry fields in one call.
 */
package cn.velravia.app.frame.list;

public class CRPListItemInfo {
    public int v_ItemIndex = 0;
    public float v_PosX = 0f;
    public float v_PosY = 0f;
    public float v_Width = 0f;
    public float v_Height = 0f;
    public boolean v_Check = false;

    public void vSetRect(final float a_PosX, final float a_PosY, final float a_Width, final float a_Height) {
        this.v_PosX = a_PosX;
        this.v_PosY = a_PosY;
        this.v_Width = a_Width;
        this.v_Height = a_Height;
    }
}
