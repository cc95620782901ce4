/*
 * Two alert recipients, each holding a fixed string code returned by getvalue.
 */
package net.sytavio.bolt.alerts2;

public enum AlertRecipient {

    FI("1"),
    CARD_HOLDER("2");


    private final String value;


    AlertRecipient(String stringV) {
        this.value = stringV;
    }


    public String getvalue() {
        return value;
    }


}
