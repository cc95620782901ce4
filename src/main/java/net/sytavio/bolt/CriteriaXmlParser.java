/*
 * Fills a CabCriteria from an XML string by scanning it once with a namespace-aware pull parser.
 * Each start tag whose name matches one of the listed criteria elements has its following text
 * copied into the matching setter; every other event is skipped. Most values are kept as raw
 * strings. Only the all-internet, card-not-present and international flags and the two transaction
 * amounts are converted. As with the alerts parser, the XML is given to the constructor and each
 * parseCriteria call builds its own parser.
 */
package net.sytavio.bolt;

import java.io.IOException;
import java.io.StringReader;

import net.sytavio.bolt.alerts2.CabCriteria;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CriteriaXmlParser {
	
	/**
	 * XML text reread by every parseCriteria call.
	 */
	String xml;

    public CriteriaXmlParser(String xml){

        this.xml = xml;
    }
    
    /**
     * Element order does not matter because each element is matched by name, and a name that
     * appears twice keeps its last value. Throws XmlPullParserException for malformed XML and
     * NumberFormatException for a non-integer amount, discarding any values already read.
     */
    public CabCriteria parseCriteria() throws IOException, XmlPullParserException{
    	
    	CabCriteria crit = new CabCriteria();

        XmlPullParserFactory pullParserFactory;

        pullParserFactory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName gives the local name, so a prefix on a tag does not stop the
        // case labels from matching.
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();

        parser.setInput(new StringReader (xml ));
        // The loop reads the current event first and advances at the bottom, so START_DOCUMENT is
        // seen once and ignored by the switch.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            // Only start tags are handled; text, end tags and START_DOCUMENT fall through to the
            // advance below.
            switch(eventType){

                case XmlPullParser.START_TAG:
                    // check for criteria
                    switch(parser.getName()) {
                        case "Criteria1CountryCodes":
                            // One step must land on the value's text, so the text has to come
                            // directly after the start tag, with no child element before it.
                            parser.next();
                            crit.setCountryCodes1(parser.getText());
                            break;
                        case "Criteria2CountryCodes":
                            parser.next();
                            crit.setCountryCodes2(parser.getText());
                            break;
                        case "Criteria3CountryCodes":
                            parser.next();
                            crit.setCountryCodes3(parser.getText());
                            break;
                        case "Criteria4CountryCodes":
                            parser.next();
                            crit.setCountryCodes4(parser.getText());
                            break;
                        case "Criteria5MerchantCategoryCodes":
                            parser.next();
                            crit.setMerchantCategoryCodes5(parser.getText());
                            break;
                        case "Criteria6MerchantCategoryCodes":
                            parser.next();
                            crit.setMerchantCategoryCodes6(parser.getText());
                            break;
                        case "Criteria8CardAcceptorIds":
                            parser.next();
                            crit.setCardAcceptorIds8(parser.getText());
                            break;
                        case "Criteria9CountryCodes":
                            parser.next();
                            crit.setCountryCodes9(parser.getText());
                            break;
                        case "Criteria9MerchantCategoryCodes":
                            parser.next();
                            crit.setMerchantCategoryCodes9(parser.getText());
                            break;
                        case "Criteria10CountryCodes":
                            parser.next();
                            crit.setCountryCodes10(parser.getText());
                            break;
                        case "Criteria10MerchantCategoryCodes":
                            parser.next();
                            crit.setMerchantCategoryCodes10(parser.getText());
                            break;
                        case "Criteria11StateCodes":
                            parser.next();
                            crit.setStateCodes11(parser.getText());
                            break;
                        case "Criteria11MerchantCategoryCodes":
                            parser.next();
                            crit.setMerchantCategoryCodes11(parser.getText());
                            break;
                        case "Criteria12StateCodes":
                            parser.next();
                            crit.setStateCodes12(parser.getText());
                            break;
                        case "Criteria12MerchantCategoryCodes":
                            parser.next();
                            crit.setMerchantCategoryCodes12(parser.getText());
                            break;
                        case "Criteria13AllInternet":
                            parser.next();
                            // Boolean.valueOf gives true only for "true" in any letter case, so
                            // "1" or "yes" give false.
                            crit.setAllInternet(Boolean.valueOf(parser.getText()));
                            break;
                        case "Criteria14MerchantCategoryCodes":
                            parser.next();
                            crit.setMerchantCategoryCodes14(parser.getText());
                            break;
                        case "Criteria14TransactionAmount":
                            parser.next();
                            // Integer.valueOf accepts an optional sign and decimal digits, e.g.
                            // "250" gives 250, while "250.00" or surrounding spaces throw
                            // NumberFormatException.
                            crit.setTransactionAmount14(Integer.valueOf(parser.getText()));
                            break;
                        case "Criteria15StateCodes":
                            parser.next();
                            crit.setStateCodes15(parser.getText());
                            break;
                        case "Criteria15MerchantCategoryCodes":
                            parser.next();
                            crit.setMerchantCategoryCodes15(parser.getText());
                            break;
                        case "Criteria15TransactionAmount":
                            parser.next();
                            // Same integer rule as Criteria14TransactionAmount.
                            crit.setTransactionAmount15(Integer.valueOf(parser.getText()));
                            break;
                        case "Criteria16MerchantName":
                            parser.next();
                            crit.setMerchantName16(parser.getText());
                            break;
                        case "Criteria17MerchantName":
                            parser.next();
                            crit.setMerchantName17(parser.getText());
                            break;
                        case "Criteria18CardNotPresent":
                            parser.next();
                            crit.setCardNotPresent(Boolean.valueOf(parser.getText()));
                            break;
                        case "Criteria18UserType":
                            parser.next();
                            crit.setUserType18(parser.getText());
                            break;
                        case "Criteria19International":
                            parser.next();
                            crit.setInternational19(Boolean.valueOf(parser.getText()));
                            break;
                        case "Criteria19UserType":
                            parser.next();
                            crit.setUserType19(parser.getText());
                            break;
                        case "Criteria20HighDollar":
                            parser.next();
                            // Kept as text, unlike the two integer transaction amounts.
                            crit.setHighDollar20(parser.getText());
                            break;
                        case "Criteria20UserType":
                            parser.next();
                            crit.setUserType20(parser.getText());
                            break;
                    }
                    // Leaves the outer switch; a tag with no matching case changes nothing.
                    break;
            }
            // After a handled tag the parser sits on its text, so this step moves on to the
            // closing tag.
            eventType = parser.next();
        }

        // Criteria whose elements were absent keep CabCriteria's own defaults.
        return crit;
            
    	
    }

	
}
