/*
 * Maps an object id to a shared picture and loads it through ImageManager. Ids 2056–2075 fall into
 * four blocks of five, each using its first id as the base name, and bit 1 of flags appends 1 or 0
 * before ".png". Example: id 2063 with the bit set gives "/res/pic/obj20611.png". Other ids return
 * null and leave image null.
 */
import javax.microedition.lcdui.Image;

final class ObjectSprite extends Button {

    public static int sharedValue = 0;
    public int primaryValue = 0;
    public int secondaryValue = 0;
    public Image image;

    public final Image loadImage() {
        image = null;
        int id = this.id;
        String imgName = null;
        String basePath = "/res/pic/obj";
        if (id >= 2056 && id <= 2060) {
            imgName = new StringBuffer().append(basePath).append(2056).toString();
        } else if (id >= 2061 && id <= 2065) {
            imgName = new StringBuffer().append(basePath).append(2061).toString();
        } else if (id >= 2066 && id <= 2070) {
            imgName = new StringBuffer().append(basePath).append(2066).toString();
        } else if (id >= 2071 && id <= 2075) {
            imgName = new StringBuffer().append(basePath).append(2071).toString();
        }
        if (imgName != null) {
            if ((flags & 1) != 0) {
                imgName = new StringBuffer().append(imgName).append(1).append(".png").toString();
            } else {
                imgName = new StringBuffer().append(imgName).append(0).append(".png").toString();
            }
        } else {
            return null;
        }
        image = ImageManager.getInstance().getImage(imgName);
        return image;
    }
}
