/*
 * Holds optional criteria values and renders them as a cabCriteria XML fragment in toString, with
 * an xsi:type attribute on every element. Public setters store raw values, and the private getters
 * used by toString turn unset fields into defaults. Unset string criteria become "-1", user types
 * become "2" and transaction amounts become 0, so every element is written with a value. String
 * values go through xmlText before being joined, while booleans and amounts are joined as they
 * are.
 */
package net.sytavio.bolt.alerts2;

import java.io.Serializable;

public class CabCriteria implements Serializable {
    /**
     * The string criteria fields hold whatever text the setter received; null means unset, and the
     * getters turn it into "-1" for output.
     */
    private String countryCodes1;
    private String countryCodes2;
    private String countryCodes3;
    private String countryCodes4;
    private String merchantCategoryCodes5;

    private String merchantCategoryCodes6;
    private String cardAcceptorIds8;
    private String countryCodes9;
    private String countryCodes10;
    private String merchantCategoryCodes9;

    private String merchantCategoryCodes10;
    /**
     * State code criteria follow the same null-to-"-1" rule as the country and merchant category
     * codes.
     */
    private String stateCodes11;
    private String merchantCategoryCodes11;
    private String stateCodes12;
    private String merchantCategoryCodes12;
    private String merchantCategoryCodes14;
    /**
     * Declared as Integer so that unset is null instead of 0; getTransactionAmount14 turns null
     * into 0 for output.
     */
    private Integer transactionAmount14;
    private String merchantCategoryCodes15;
    private String stateCodes15;
    private Integer transactionAmount15;
    private String merchantName16;
    private String merchantName17;
    /**
     * The user type fields default to "2" in output rather than "-1".
     */
    private String userType18;
    private String userType19;
    private String userType20;
    /**
     * High-dollar criterion kept as a string, with the same "-1" default as the other string
     * criteria.
     */
    private String highDollar20;
    /**
     * Primitive booleans start as false, so the three boolean elements always print "true" or
     * "false" and never need a default.
     */
    private boolean cardNotPresent;
    private boolean international19;
    private boolean allInternet;

    /**
     * Null becomes "-1"; any non-null value passes through unchanged, and toString escapes it
     * afterwards.
     */
    private String getMerchantCategoryCodes5() {
        return merchantCategoryCodes5 == null ? "-1" : merchantCategoryCodes5;
    }

    private String getMerchantCategoryCodes6() {
        return merchantCategoryCodes6 == null ? "-1" : merchantCategoryCodes6;
    }

    private String getCardAcceptorIds8() {
        return cardAcceptorIds8 == null ? "-1" : cardAcceptorIds8;
    }

    private String getCountryCodes9() {
        return countryCodes9 == null ? "-1" : countryCodes9;
    }

    private String getMerchantCategoryCodes9() {
        return merchantCategoryCodes9 == null ? "-1" : merchantCategoryCodes9;
    }

    private boolean isAllInternet() {
        return allInternet;
    }

    private String getCountryCodes10() {
        return countryCodes10 == null ? "-1" : countryCodes10;
    }

    private String getMerchantCategoryCodes10() {
        return merchantCategoryCodes10 == null ? "-1" : merchantCategoryCodes10;
    }

    private String getMerchantCategoryCodes11() {
        return merchantCategoryCodes11 == null ? "-1" : merchantCategoryCodes11;
    }

    private String getStateCodes11() {
        return stateCodes11 == null ? "-1" : stateCodes11;
    }

    private String getMerchantCategoryCodes12() {
        return merchantCategoryCodes12 == null ? "-1" : merchantCategoryCodes12;
    }

    private String getStateCodes12() {
        return stateCodes12 == null ? "-1" : stateCodes12;
    }

    /**
     * Reads allInternet through isAllInternet; toString uses this one for Criteria13AllInternet.
     */
    private boolean getAllInternet() {
        return isAllInternet();
    }

    private String getMerchantCategoryCodes14() {
        return merchantCategoryCodes14 == null ? "-1" : merchantCategoryCodes14;
    }

    /**
     * Unboxing is avoided on null by returning 0, so an unset amount prints as "0" instead of
     * throwing.
     */
    private Integer getTransactionAmount14() {
        return transactionAmount14 == null ? 0 : transactionAmount14;
    }

    private String getMerchantCategoryCodes15() {
        return merchantCategoryCodes15 == null ? "-1" : merchantCategoryCodes15;
    }

    private String getStateCodes15() {
        return stateCodes15 == null ? "-1" : stateCodes15;
    }

    private Integer getTransactionAmount15() {
        return transactionAmount15 == null ? 0 : transactionAmount15;
    }

    private String getMerchantName16() {
        return merchantName16 == null ? "-1" : merchantName16;
    }

    private String getMerchantName17() {
        return merchantName17 == null ? "-1" : merchantName17;
    }

    /**
     * Delegates to the public getCardNotPresent, so the field value reaches toString by either
     * accessor.
     */
    private boolean isCardNotPresent() {
        return getCardNotPresent();
    }

    /**
     * Null gives "2", so an unset user type prints as 2 in Criteria18UserType.
     */
    private String getUserType18() {
        return userType18 == null ? "2" : userType18;
    }

    /**
     * Delegates to getInternational19; toString uses this value for Criteria19International.
     */
    private boolean isInternational() {
        return getInternational19();
    }

    /**
     * Same "2" default as getUserType18, used for Criteria19UserType.
     */
    private String getUserType19() {
        return userType19 == null ? "2" : userType19;
    }

    private String getCountryCodes1() {
        return countryCodes1 == null ? "-1" : countryCodes1;
    }

    private String getUserType20() {
        return userType20 == null ? "2" : userType20;
    }

    private String getCountryCodes2() {
        return countryCodes2 == null ? "-1" : countryCodes2;
    }

    private String getCountryCodes3() {
        return countryCodes3 == null ? "-1" : countryCodes3;
    }

    private String getCountryCodes4() {
        return countryCodes4 == null ? "-1" : countryCodes4;
    }

    /**
     * Public, and also the accessor toString uses for Criteria20HighDollar, so external callers
     * see the "-1" default too.
     */
    public String getHighDollar20() {
        return highDollar20 == null ? "-1" : highDollar20;
    }

    /**
     * Passing null puts the amount back to unset, which toString prints as 0.
     */
    public void setTransactionAmount14(Integer transactionAmount14) {
        this.transactionAmount14 = transactionAmount14;
    }

    public void setCountryCodes10(String countryCodes10) {
        this.countryCodes10 = countryCodes10;
    }

    /**
     * The boolean setters have no unset state; false and "never set" produce the same output.
     */
    public void setAllInternet(boolean allInternet) {
        this.allInternet = allInternet;
    }

    public boolean getCardNotPresent() {
        return cardNotPresent;
    }

    public void setTransactionAmount15(Integer transactionAmount15) {
        this.transactionAmount15 = transactionAmount15;
    }

    public void setMerchantCategoryCodes10(String merchantCategoryCodes10) {
        this.merchantCategoryCodes10 = merchantCategoryCodes10;
    }

    public void setCardNotPresent(boolean cardNotPresent) {
        this.cardNotPresent = cardNotPresent;
    }

    public boolean getInternational19() {
        return international19;
    }

    public void setMerchantCategoryCodes11(String merchantCategoryCodes11) {
        this.merchantCategoryCodes11 = merchantCategoryCodes11;
    }

    public void setInternational19(boolean international19) {
        this.international19 = international19;
    }

    public void setStateCodes11(String stateCodes11) {
        this.stateCodes11 = stateCodes11;
    }

    public void setMerchantCategoryCodes12(String merchantCategoryCodes12) {
        this.merchantCategoryCodes12 = merchantCategoryCodes12;
    }

    public void setStateCodes12(String stateCodes12) {
        this.stateCodes12 = stateCodes12;
    }

    public void setMerchantCategoryCodes14(String merchantCategoryCodes14) {
        this.merchantCategoryCodes14 = merchantCategoryCodes14;
    }

    public void setMerchantCategoryCodes15(String merchantCategoryCodes15) {
        this.merchantCategoryCodes15 = merchantCategoryCodes15;
    }

    public void setStateCodes15(String stateCodes15) {
        this.stateCodes15 = stateCodes15;
    }

    public void setMerchantName16(String merchantName16) {
        this.merchantName16 = merchantName16;
    }

    public void setMerchantName17(String merchantName17) {
        this.merchantName17 = merchantName17;
    }

    /**
     * Passing null restores the "2" default in output rather than "-1".
     */
    public void setUserType18(String userType18) {
        this.userType18 = userType18;
    }

    public void setUserType19(String userType19) {
        this.userType19 = userType19;
    }

    public void setCountryCodes1(String countryCodes1) {
        this.countryCodes1 = countryCodes1;
    }

    public void setHighDollar20(String highDollar20) {
        this.highDollar20 = highDollar20;
    }

    public void setUserType20(String userType20) {
        this.userType20 = userType20;
    }

    public void setCountryCodes2(String countryCodes2) {
        this.countryCodes2 = countryCodes2;
    }

    public void setCountryCodes3(String countryCodes3) {
        this.countryCodes3 = countryCodes3;
    }

    public void setCountryCodes4(String countryCodes4) {
        this.countryCodes4 = countryCodes4;
    }

    public void setMerchantCategoryCodes5(String merchantCategoryCodes5) {
        this.merchantCategoryCodes5 = merchantCategoryCodes5;
    }

    @Override
    public String toString() {
        // The element order is fixed: criteria 1 to 6, then 8, then 9 to 20, with no criterion 7,
        // and some numbers carry two elements, for example 9 country codes followed by 9 merchant
        // category codes. Tracing a fresh instance after setCountryCodes1("A&B"):
        // Criteria1CountryCodes holds "A&amp;B", the other string slots hold "-1", the three
        // boolean slots hold "false", both amounts hold "0", and the three user type slots hold
        // "2".
        return "<cabCriteria xsi:type=\"urn:cabCriteria\"><Criteria1CountryCodes xsi:type=\"xsd:string\">" + xmlText(getCountryCodes1())
                + "</Criteria1CountryCodes><Criteria2CountryCodes xsi:type=\"xsd:string\">" + xmlText(getCountryCodes2())
                + "</Criteria2CountryCodes><Criteria3CountryCodes xsi:type=\"xsd:string\">" + xmlText(getCountryCodes3())
                + "</Criteria3CountryCodes><Criteria4CountryCodes xsi:type=\"xsd:string\">" + xmlText(getCountryCodes4())
                + "</Criteria4CountryCodes><Criteria5MerchantCategoryCodes xsi:type=\"xsd:string\">" + xmlText(getMerchantCategoryCodes5())
                + "</Criteria5MerchantCategoryCodes><Criteria6MerchantCategoryCodes xsi:type=\"xsd:string\">" + xmlText(getMerchantCategoryCodes6())
                + "</Criteria6MerchantCategoryCodes><Criteria8CardAcceptorIds xsi:type=\"xsd:string\">" + xmlText(getCardAcceptorIds8())
                + "</Criteria8CardAcceptorIds><Criteria9CountryCodes xsi:type=\"xsd:string\">" + xmlText(getCountryCodes9())
                + "</Criteria9CountryCodes><Criteria9MerchantCategoryCodes xsi:type=\"xsd:string\">" + xmlText(getMerchantCategoryCodes9())
                + "</Criteria9MerchantCategoryCodes><Criteria10CountryCodes xsi:type=\"xsd:string\">" + xmlText(getCountryCodes10())
                + "</Criteria10CountryCodes><Criteria10MerchantCategoryCodes xsi:type=\"xsd:string\">" + xmlText(getMerchantCategoryCodes10())
                + "</Criteria10MerchantCategoryCodes><Criteria11StateCodes xsi:type=\"xsd:string\">" + xmlText(getStateCodes11())
                + "</Criteria11StateCodes><Criteria11MerchantCategoryCodes xsi:type=\"xsd:string\">" + xmlText(getMerchantCategoryCodes11())
                + "</Criteria11MerchantCategoryCodes><Criteria12StateCodes xsi:type=\"xsd:string\">" + xmlText(getStateCodes12())
                + "</Criteria12StateCodes><Criteria12MerchantCategoryCodes xsi:type=\"xsd:string\">" + xmlText(getMerchantCategoryCodes12())
                + "</Criteria12MerchantCategoryCodes><Criteria13AllInternet xsi:type=\"xsd:boolean\">" + getAllInternet()
                + "</Criteria13AllInternet><Criteria14MerchantCategoryCodes xsi:type=\"xsd:string\">" + xmlText(getMerchantCategoryCodes14())
                + "</Criteria14MerchantCategoryCodes><Criteria14TransactionAmount xsi:type=\"xsd:int\">" + getTransactionAmount14()
                + "</Criteria14TransactionAmount><Criteria15StateCodes xsi:type=\"xsd:string\">" + xmlText(getStateCodes15())
                + "</Criteria15StateCodes><Criteria15MerchantCategoryCodes xsi:type=\"xsd:string\">" + xmlText(getMerchantCategoryCodes15())
                + "</Criteria15MerchantCategoryCodes><Criteria15TransactionAmount xsi:type=\"xsd:int\">" + getTransactionAmount15()
                + "</Criteria15TransactionAmount><Criteria16MerchantName xsi:type=\"xsd:string\">" + xmlText(getMerchantName16())
                + "</Criteria16MerchantName><Criteria17MerchantName xsi:type=\"xsd:string\">" + xmlText(getMerchantName17())
                + "</Criteria17MerchantName><Criteria18CardNotPresent xsi:type=\"xsd:boolean\">" + isCardNotPresent()
                + "</Criteria18CardNotPresent><Criteria18UserType xsi:type=\"xsd:string\">" + xmlText(getUserType18())
                + "</Criteria18UserType><Criteria19International xsi:type=\"xsd:boolean\">" + isInternational()
                + "</Criteria19International><Criteria19UserType xsi:type=\"xsd:string\">" + xmlText(getUserType19())
                + "</Criteria19UserType><Criteria20HighDollar xsi:type=\"xsd:string\">" + xmlText(getHighDollar20())
                + "</Criteria20HighDollar><Criteria20UserType xsi:type=\"xsd:string\">" + xmlText(getUserType20())
                + "</Criteria20UserType></cabCriteria>";
    }

    /**
     * Escapes the five XML special characters. "&" must be replaced first; otherwise the
     * ampersands of the entities added afterwards would be escaped again. For example, "a<b&c"
     * becomes "a&lt;b&amp;c". A null input returns null.
     */
    private static String xmlText(String value) {
        if (value == null) {
            return null;
        }
        // Replacing "&" first matters because each later replacement adds an "&" of its own, which
        // would otherwise be escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Passing null returns the criterion to its "-1" output.
     */
    public void setMerchantCategoryCodes6(String merchantCategoryCodes6) {
        this.merchantCategoryCodes6 = merchantCategoryCodes6;
    }

    public void setCardAcceptorIds8(String cardAcceptorIds8) {
        this.cardAcceptorIds8 = cardAcceptorIds8;
    }

    public void setCountryCodes9(String countryCodes9) {
        this.countryCodes9 = countryCodes9;
    }

    public void setMerchantCategoryCodes9(String merchantCategoryCodes9) {
        this.merchantCategoryCodes9 = merchantCategoryCodes9;
    }
}
