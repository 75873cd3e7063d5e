/*
 * Plain record of a name, text, price, quantity, level and a visibility flag that starts true.
 */
package unnamed;

public final class GoodsInfo {
    public String name = null;
    public String text = null;
    public int price = 0;
    public int quantity = 0;
    public int level = 0;
    public boolean visible = true;
}
