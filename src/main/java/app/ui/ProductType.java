package app.ui;

/**
 * One licence product from the server's get_products reply, a row of four ';'-separated fields in
 * this order: name, localized name (shown for "ru"), price (the payment sum, also read as sum) and
 * payment receiver.
 */
public final class ProductType {
    public final String name;
    public final String localizedName;
    public final String price, sum;
    public final String receiverName;

    public ProductType(String name, String localizedName, String price, String receiverName) {
        this.name = name;
        this.localizedName = localizedName;
        this.price = this.sum = price;
        this.receiverName = receiverName;
    }
}
