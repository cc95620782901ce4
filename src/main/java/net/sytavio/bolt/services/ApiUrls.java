package net.sytavio.bolt.services;

/**
 * Fields are public and not final, so they can be reassigned at runtime.
 */
public class ApiUrls {

    /**
     * WSDL URL of the mobile API
     */
    public static String wsdlUrl = "https://api.example/MobileAPI/MobileAPI.php?wsdl";

    /**
     * Image base URL
     */
    public static String imageBaseUrl = "https://api.example/AggregatorImages/";

    /**
     * ATM radius search (MapQuest search API) used by the ATM locator
     */
    public static String atmSearchUrl = "https://www.mapquestapi.com/search/v2/radius";

}
