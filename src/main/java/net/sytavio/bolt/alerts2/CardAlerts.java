package net.sytavio.bolt.alerts2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Holds the card alert settings and writes them out as a cardAlerts XML element.
 */
public class CardAlerts implements Serializable {

    /**
     * Each Gson key equals its field name. Renaming a field therefore changes neither the JSON key
     * nor the XML, whose element names are literal text in toString.
     */
    @SerializedName("highDollarAlert")
    private AlertSelection highDollarAlert = new AlertSelection();

    /**
     * Null until set. toString then writes the text null inside the xsd:int element.
     */
    @SerializedName("highDollarThresholdAmount")
    private Integer highDollarThresholdAmount = null;

    @SerializedName("internationalAlert")
    private AlertSelection internationalAlert = new AlertSelection();

    @SerializedName("internetAlert")
    private AlertSelection internetAlert = new AlertSelection();

    @SerializedName("fraudAlert")
    private AlertSelection fraudAlert = new AlertSelection();

    @SerializedName("systemAlert")
    private AlertSelection systemAlert = new AlertSelection();

    @SerializedName("fraudEnabled")
    private boolean fraudEnabled;

    @SerializedName("smsSupported")
    private boolean smsSupported;

    /**
     * Has no default. setSmsEnrolled must be called before toString, which calls toString() on
     * this value and throws NullPointerException when it is null.
     */
    @SerializedName("smsEnrolled")
    private SmsEnrollmentStatus smsEnrolled;

    /**
     * The three contact strings start empty. If one is set to null, xmlText returns null and the
     * element contains the text null.
     */
    @SerializedName("primaryEmail")
    private String primaryEmail = "";

    @SerializedName("secondaryEmail")
    private String secondaryEmail = "";

    @SerializedName("mobileNumber")
    private String mobileNumber = "";

    /**
     * Carried through Gson only; toString never writes it.
     */
    @SerializedName("mobileOtp")
    private String mobileOtp;



    /**
     * Private; only toString reads it.
     */
    private boolean getSmsSupported() {
        return smsSupported;
    }

    /**
     * Get fraud alert
     *
     * @return fraud alert
     */
    public AlertSelection getFraudAlert() {
        return fraudAlert;
    }

    /**
     * Set high dollar threshold amount
     *
     * @param highDollarAlertThresholdAmount high dollar threshold amount
     */
    public void setHighDollarThresholdAmount(Integer highDollarAlertThresholdAmount) {
        this.highDollarThresholdAmount = highDollarAlertThresholdAmount;
    }

    /**
     * Set mobile number
     *
     * @param mobileNumber mobile number
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * Set sms enrolled status
     *
     * @param smsEnrolled sms enrolled status
     */
    public void setSmsEnrolled(SmsEnrollmentStatus smsEnrolled) {
        this.smsEnrolled = smsEnrolled;
    }

    /**
     * Set fraud enabled status
     *
     * @param fraudEnabled fraud enabled status
     */
    public void setFraudEnabled(boolean fraudEnabled) {
        this.fraudEnabled = fraudEnabled;
    }

    /**
     * Get high dollar alert
     *
     * @return high dollar alert
     */
    public AlertSelection getHighDollarAlert() {
        return highDollarAlert;
    }

    /**
     * Set primary email
     *
     * @param primaryEmail primary email
     */
    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    /**
     * Set sms supported status
     *
     * @param smsSupported sms supported status
     */
    public void setSmsSupported(boolean smsSupported) {
        this.smsSupported = smsSupported;
    }

    /**
     * Get high dollar threshold amount
     *
     * @return high dollar threshold amount
     */
    public Integer getHighDollarThresholdAmount() {
        return highDollarThresholdAmount;
    }

    /**
     * Set secondary email
     *
     * @param secondaryEmail secondary email
     */
    public void setSecondaryEmail(String secondaryEmail) {
        this.secondaryEmail = secondaryEmail;
    }

    /**
     * Get international alert
     *
     * @return international alert
     */
    public AlertSelection getInternationalAlert() {
        return internationalAlert;
    }

    /**
     * Get internet alert
     *
     * @return internet alert
     */
    public AlertSelection getInternetAlert() {
        return internetAlert;
    }

    /**
     * Get mobile number
     *
     * @return mobile number
     */
    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Get primary email
     *
     * @return primary email
     */
    public String getPrimaryEmail() {
        return primaryEmail;
    }

    /**
     * Get secondary email
     *
     * @return secondary email
     */
    public String getSecondaryEmail() {
        return secondaryEmail;
    }

    /**
     * Get sms enrolled status
     *
     * @return sms enrolled status
     */
    public SmsEnrollmentStatus getSmsEnrolled() {
        return smsEnrolled;
    }

    /**
     * Get system alert
     *
     * @return System alert
     */
    public AlertSelection getSystemAlert() {
        return systemAlert;
    }

    /**
     * Get fraud enabled status
     *
     * @return fraud enabled status
     */
    public boolean getFraudEnabled() {
        return fraudEnabled;
    }

    @Override
    public String toString() {
        // Emits a pretty-printed element in which the XML comments are part of the output. Each of
        // the five selections writes its sms, primary and secondary email flags. The systemAlert
        // field is written as the systemAlerts element. username is always empty, and mobileOtp
        // and hasValuesComingFromServer are never written.
        return "<cardAlerts xsi:type=\"urn:CardAlerts\">\n" +
                "               <!--You may enter the following 13 items in any order-->\n" +
                "               <!--Optional:-->\n" +
                "               <highDollarAlert xsi:type=\"urn:cardAlertSelection\">\n" +
                "                  <!--You may enter the following 3 items in any order-->\n" +
                "                  <sms xsi:type=\"xsd:boolean\">" + getHighDollarAlert().getSms() + "</sms>\n" +
                "                  <primaryCardAlertsEmail xsi:type=\"xsd:boolean\">"
                + getHighDollarAlert().getPrimaryCardAlertsEmail() + "</primaryCardAlertsEmail>\n" +
                "                  <secondaryCardAlertsEmail xsi:type=\"xsd:boolean\">"
                + getHighDollarAlert().getSecondaryCardAlertsEmail() + "</secondaryCardAlertsEmail>\n" +
                "               </highDollarAlert>\n" +
                "               <highDollarThresholdAmount xsi:type=\"xsd:int\">" + getHighDollarThresholdAmount()
                + "</highDollarThresholdAmount>\n" +
                "               <!--Optional:-->\n" +
                "               <internationalAlert xsi:type=\"urn:cardAlertSelection\">\n" +
                "                  <!--You may enter the following 3 items in any order-->\n" +
                "                  <sms xsi:type=\"xsd:boolean\">" + getInternationalAlert().getSms()
                + "</sms>\n" +
                "                  <primaryCardAlertsEmail xsi:type=\"xsd:boolean\">" +
                getInternationalAlert().getPrimaryCardAlertsEmail() + "</primaryCardAlertsEmail>\n" +
                "                  <secondaryCardAlertsEmail xsi:type=\"xsd:boolean\">" +
                getInternationalAlert().getSecondaryCardAlertsEmail() + "</secondaryCardAlertsEmail>\n" +
                "               </internationalAlert>\n" +
                "               <!--Optional:-->\n" +
                "               <internetAlert xsi:type=\"urn:cardAlertSelection\">\n" +
                "                  <!--You may enter the following 3 items in any order-->\n" +
                "                  <sms xsi:type=\"xsd:boolean\">" + getInternetAlert().getSms() + "</sms>\n" +
                "                  <primaryCardAlertsEmail xsi:type=\"xsd:boolean\">" +
                getInternetAlert().getPrimaryCardAlertsEmail() + "</primaryCardAlertsEmail>\n" +
                "                  <secondaryCardAlertsEmail xsi:type=\"xsd:boolean\">" +
                getInternetAlert().getSecondaryCardAlertsEmail() + "</secondaryCardAlertsEmail>\n" +
                "               </internetAlert>\n" +
                "               <!--Optional:-->\n" +
                "               <fraudAlert xsi:type=\"urn:cardAlertSelection\">\n" +
                "                  <!--You may enter the following 3 items in any order-->\n" +
                "                  <sms xsi:type=\"xsd:boolean\">" + getFraudAlert().getSms() + "</sms>\n" +
                "                  <primaryCardAlertsEmail xsi:type=\"xsd:boolean\">"
                + getFraudAlert().getPrimaryCardAlertsEmail() + "</primaryCardAlertsEmail>\n" +
                "                  <secondaryCardAlertsEmail xsi:type=\"xsd:boolean\">"
                + getFraudAlert().getSecondaryCardAlertsEmail() + "</secondaryCardAlertsEmail>\n" +
                "               </fraudAlert>\n" +
                "               <!--Optional:-->\n" +
                "               <systemAlerts xsi:type=\"urn:cardAlertSelection\">\n" +
                "                  <!--You may enter the following 3 items in any order-->\n" +
                "                  <sms xsi:type=\"xsd:boolean\">" + getSystemAlert().getSms() + "</sms>\n" +
                "                  <primaryCardAlertsEmail xsi:type=\"xsd:boolean\">"
                + getSystemAlert().getPrimaryCardAlertsEmail() + "</primaryCardAlertsEmail>\n" +
                "                  <secondaryCardAlertsEmail xsi:type=\"xsd:boolean\">"
                + getSystemAlert().getSecondaryCardAlertsEmail() + "</secondaryCardAlertsEmail>\n" +
                "               </systemAlerts>\n" +
                "               <fraudEnabled xsi:type=\"xsd:boolean\">" + getFraudEnabled() + "</fraudEnabled>\n" +
                "               <smsSupported xsi:type=\"xsd:boolean\">" + getSmsSupported() + "</smsSupported>\n" +
                "               <smsEnrolled xsi:type=\"urn:smsEnrolled\">" + getSmsEnrolled().toString()
                + "</smsEnrolled>\n" +
                "               <!--Optional:-->\n" +
                "               <primaryCardAlertsEmail xsi:type=\"xsd:string\">" + xmlText(getPrimaryEmail())
                + "</primaryCardAlertsEmail>\n" +
                "               <!--Optional:-->\n" +
                "               <secondaryCardAlertsEmail xsi:type=\"xsd:string\">" + xmlText(getSecondaryEmail())
                + "</secondaryCardAlertsEmail>\n" +
                "               <!--Optional:-->\n" +
                "               <mobileNumber xsi:type=\"xsd:string\">" + xmlText(getMobileNumber()) + "</mobileNumber>\n" +
                "               <!--Optional:-->\n" +
                "               <username xsi:type=\"xsd:string\"></username>\n" +
                "            </cardAlerts>\n";
    }

    /**
     * Same escaping as in CabCriteria. "&" goes first so that entities added later are not escaped
     * twice; for example, "x&y<z" becomes "x&amp;y&lt;z". Null stays null.
     */
    private static String xmlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Non-static inner class, so every instance holds a reference to an enclosing CardAlerts. It
     * must be created through one, as the field initializers do.
     */
    public class AlertSelection implements Serializable {
        @SerializedName("sms")
        boolean sms;

        @SerializedName("primaryCardAlertsEmail")
        boolean primaryCardAlertsEmail;

        @SerializedName("secondaryCardAlertsEmail")
        boolean secondaryCardAlertsEmail;

        /**
         * Kept for Gson and callers only; toString does not write it.
         */
        @SerializedName("hasValuesComingFromServer")
        boolean hasValuesComingFromServer;

        /**
         * Set the hasValuesComingFromServer flag
         *
         * @param hasValuesComingFromServer has values coming from server
         */
        public void setAvailable(boolean hasValuesComingFromServer) {
            this.hasValuesComingFromServer = hasValuesComingFromServer;
        }

        /**
         * To check for hasValuesComingFromServer flag status
         *
         * @return has values coming from server
         */
        public boolean isEnabled() {
            return hasValuesComingFromServer;
        }

        /**
         * Set primary card alerts email
         *
         * @param primaryCardAlertsEmail true or false
         */
        public void setPrimaryCardAlertsEmail(boolean primaryCardAlertsEmail) {
            this.primaryCardAlertsEmail = primaryCardAlertsEmail;
        }

        /**
         * Get primary card alerts email
         *
         * @return primary card alerts email
         */
        public boolean getPrimaryCardAlertsEmail() {
            return primaryCardAlertsEmail;
        }

        /**
         * Set secondary card alerts email status
         *
         * @param secondaryCardAlertsEmail true or false
         */
        public void setSecondaryCardAlertsEmail(boolean secondaryCardAlertsEmail) {
            this.secondaryCardAlertsEmail = secondaryCardAlertsEmail;
        }

        /**
         * Get secondary card alerts email status
         *
         * @return secondary card alerts email status
         */
        public boolean getSecondaryCardAlertsEmail() {
            return secondaryCardAlertsEmail;
        }

        /**
         * Set sms
         *
         * @param sms sms
         */
        public void setSms(boolean sms) {
            this.sms = sms;
        }

        /**
         * Get sms
         *
         * @return sms
         */
        public boolean getSms() {
            return sms;
        }
    }
}
