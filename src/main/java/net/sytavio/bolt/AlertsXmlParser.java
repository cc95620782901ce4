/*
 * Turns an alerts XML string into a CardAlerts object by walking it once with a namespace-aware
 * pull parser. The caller passes the XML to the constructor and then calls parseAlerts, which
 * builds a fresh parser on every call, so the same instance can parse repeatedly. Five alert
 * elements are read by position as fixed triples of child values. The remaining elements are
 * single text values copied to top-level fields. Any alert element that appears is marked
 * available, and elements that never appear leave CardAlerts as constructed.
 */
package net.sytavio.bolt;

import java.io.IOException;
import java.io.StringReader;

import net.sytavio.bolt.alerts2.CardAlerts;
import net.sytavio.bolt.alerts2.SmsEnrollmentStatus;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AlertsXmlParser {
	
	/**
	 * Raw XML handed to the constructor and reread on each parseAlerts call.
	 */
	String xml;
	
	public AlertsXmlParser(String xml){
		
		this.xml = xml;
		
	}

    /**
     * Reads events until END_DOCUMENT and tests each start tag against the known names. A branch
     * that consumes events stores the last one in event, so the checks after it see a TEXT event
     * and skip, and the single next() at the bottom then moves on. Throws XmlPullParserException
     * on malformed XML, and NumberFormatException or IllegalArgumentException on a bad threshold
     * or enrollment value, losing everything read so far.
     */
    public CardAlerts parseAlerts() throws IOException, XmlPullParserException{

        XmlPullParserFactory pullParserFactory;

            pullParserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local name, so prefixed tags still
            // match the plain names below.
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(new StringReader(xml));

            CardAlerts alerts = new CardAlerts();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // The event type is reread on each pass because the branches below advance the
                // parser several steps on their own.
                int event = parser.getEventType();

                // look for the highDollar alert
                if (event == XmlPullParser.START_TAG && parser.getName().equals("highDollarAlert")) {
                    // The step counts assume three child elements in a fixed order, each holding
                    // text, with no whitespace text between tags. Two next() calls reach the first
                    // child's text, and each later value is three steps on (end tag, next start
                    // tag, text). Boolean.valueOf gives true only for "true" in any letter case,
                    // so other text or null gives false.
                    parser.next();
                    parser.next();
                    boolean email = Boolean.valueOf(parser.getText());
                    alerts.getHighDollarAlert().setPrimaryCardAlertsEmail(email);

                    // First child's end tag, then the second child's start tag, then its text.
                    parser.next();
                    parser.next();
                    parser.next();
                    boolean sms = Boolean.valueOf(parser.getText());
                    alerts.getHighDollarAlert().setSms(sms);
                    parser.next();
                    parser.next();
                    // Keeping this TEXT event in event makes every later check in this pass fail,
                    // so the outer next() resumes right after the third value.
                    event = parser.next();
                    boolean smsSupported = Boolean.valueOf(parser.getText());
                    alerts.getHighDollarAlert().setSecondaryCardAlertsEmail(smsSupported);
                    // The alert counts as available whenever its element appears, whatever its
                    // three values are.
                    alerts.getHighDollarAlert().setAvailable(true);
                }

                // look for the international alert
                if (event == XmlPullParser.START_TAG && parser.getName().equals("internationalAlert")) {
                    // Same three-child layout and step counts as the high dollar alert, stored on
                    // the international alert.
                    parser.next();
                    parser.next();
                    boolean email = Boolean.valueOf(parser.getText());
                    alerts.getInternationalAlert().setPrimaryCardAlertsEmail(email);

                    parser.next();
                    parser.next();
                    parser.next();
                    boolean sms = Boolean.valueOf(parser.getText());
                    alerts.getInternationalAlert().setSms(sms);
                    parser.next();
                    parser.next();
                    event = parser.next();
                    boolean smsSupported = Boolean.valueOf(parser.getText());
                    alerts.getInternationalAlert().setSecondaryCardAlertsEmail(smsSupported);
                    alerts.getInternationalAlert().setAvailable(true);
                }

                // look for the internet alert
                if (event == XmlPullParser.START_TAG && parser.getName().equals("internetAlert")) {
                    // Same three-child layout and step counts, stored on the internet alert.
                    parser.next();
                    parser.next();
                    boolean email = Boolean.valueOf(parser.getText());
                    alerts.getInternetAlert().setPrimaryCardAlertsEmail(email);

                    parser.next();
                    parser.next();
                    parser.next();
                    boolean sms = Boolean.valueOf(parser.getText());
                    alerts.getInternetAlert().setSms(sms);
                    parser.next();
                    parser.next();
                    event = parser.next();
                    boolean smsSupported = Boolean.valueOf(parser.getText());
                    alerts.getInternetAlert().setSecondaryCardAlertsEmail(smsSupported);
                    alerts.getInternetAlert().setAvailable(true);
                }

                // look for the fraud alert
                if (event == XmlPullParser.START_TAG && parser.getName().equals("fraudAlert")) {
                    // Same three-child layout and step counts, stored on the fraud alert.
                    parser.next();
                    parser.next();
                    boolean email = Boolean.valueOf(parser.getText());
                    alerts.getFraudAlert().setPrimaryCardAlertsEmail(email);

                    parser.next();
                    parser.next();
                    parser.next();
                    boolean sms = Boolean.valueOf(parser.getText());
                    alerts.getFraudAlert().setSms(sms);
                    parser.next();
                    parser.next();
                    event = parser.next();
                    boolean smsSupported = Boolean.valueOf(parser.getText());
                    alerts.getFraudAlert().setSecondaryCardAlertsEmail(smsSupported);
                    alerts.getFraudAlert().setAvailable(true);
                }

                // look for the system alert
                if (event == XmlPullParser.START_TAG && parser.getName().equals("systemAlerts")) {
                    // Matched by the plural name systemAlerts, while the other four alert names
                    // are singular; the layout is the same three children.
                    parser.next();
                    parser.next();
                    boolean email = Boolean.valueOf(parser.getText());
                    alerts.getSystemAlert().setPrimaryCardAlertsEmail(email);

                    parser.next();
                    parser.next();
                    parser.next();
                    boolean sms = Boolean.valueOf(parser.getText());
                    alerts.getSystemAlert().setSms(sms);
                    parser.next();
                    parser.next();
                    event = parser.next();
                    boolean smsSupported = Boolean.valueOf(parser.getText());
                    alerts.getSystemAlert().setSecondaryCardAlertsEmail(smsSupported);
                    alerts.getSystemAlert().setAvailable(true);
                }

                // look for the high dollar threshold amount
                if (event == XmlPullParser.START_TAG && parser.getName().equals("highDollarThresholdAmount")) {
                    // One step lands on the element's text. Integer.parseInt accepts only a plain
                    // decimal int, so "500" gives 500, while "500.00" throws NumberFormatException
                    // and aborts the whole parse.
                    event = parser.next();
                    alerts.setHighDollarThresholdAmount(Integer.parseInt((parser.getText())));
                    // The threshold alone also makes the high dollar alert available, even when
                    // its alert element is absent.
                    alerts.getHighDollarAlert().setAvailable(true);
                }

                // look for the fraud enabled
                if (event == XmlPullParser.START_TAG && parser.getName().equals("fraudEnabled")) {
                    event = parser.next();
                    alerts.setFraudEnabled((Boolean.valueOf(parser.getText())));
                    // fraudEnabled marks both the fraud and system alerts available, whatever its
                    // value.
                    alerts.getFraudAlert().setAvailable(true);
                    alerts.getSystemAlert().setAvailable(true);
                }

                // look for the sms supported
                if (event == XmlPullParser.START_TAG && parser.getName().equals("smsSupported")) {
                    event = parser.next();
                    alerts.setSmsSupported((Boolean.valueOf(parser.getText())));
                }

                // look for the sms enrolled
                if (event == XmlPullParser.START_TAG && parser.getName().equals("smsEnrolled")) {
                    event = parser.next();
                    // String.valueOf turns a null text into "null". The text must match a
                    // SmsEnrollmentStatus constant name exactly, or Enum.valueOf throws
                    // IllegalArgumentException.
                    alerts.setSmsEnrolled(SmsEnrollmentStatus.valueOf(String.valueOf(parser.getText())));
                }

                // look for primary email
                if (event == XmlPullParser.START_TAG && parser.getName().equals("primaryCardAlertsEmail")) {
                    event = parser.next();
                    // Stored as is, without trimming or validation.
                    alerts.setPrimaryEmail(parser.getText());
                }

                // look for secondary email
                if (event == XmlPullParser.START_TAG && parser.getName().equals("secondaryCardAlertsEmail")) {
                    event = parser.next();
                    alerts.setSecondaryEmail(parser.getText());
                }
                // look for mobile number
                if (event == XmlPullParser.START_TAG && parser.getName().equals("mobileNumber")) {
                    // The step result is not kept in event, but no check follows, so the outer
                    // next() still moves on from the text.
                    parser.next();
                    alerts.setMobileNumber(parser.getText());
                }
                // The single advance per pass; when a branch above has already consumed its text,
                // this steps on to the closing tag.
                parser.next();
            }
            return alerts;
    }

}
