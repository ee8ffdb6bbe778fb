/*
 * Holds compile-time constants for one build flavor: contact details shown to users, the service
 * endpoint and company ID, a cap on tracked bookings, and length limits for the name and phone
 * settings fields.
 */
package digital.dispatch.mobilebooker;

/**
 * These are static final primitives and strings, so the compiler inlines them into callers;
 * changing one needs every user recompiled.
 */
public class FlavorConfig {

    // COMPANY PROPERTIES
    public static final String COMPANY_NAME = "Sample Cab Co.";
    public static final String COMPANY_WEBSITE = "http://www.samplecab.example/";
    public static final String COMPANY_PHONE = "[company_phone]";
    public static final String COMPANY_EMAIL = "contact@samplecab.example";

    public static final String URL = "https://mb.samplecab.example:7443/service.asmx?wsdl";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String TAXI_COMPANY_ID = "2";

    public static final String INFO_PHONE = "(555) 555-0100";

    public static final int MAX_TRACK_BOOKING_ITEM = 3;

    public static final int SETTING_NAME_MAX_LENGTH = 39;
    public static final int SETTING_PHONE_MAX_LENGTH = 15;
    public static final int SETTING_PHONE_MIN_LENGTH = 7;

}
