package digital.dispatch.mobilebooker;

/**
 * Many of these values are codes exchanged with dispatch or keys passed between screens. Changing
 * a number or string changes what the other side receives.
 */
public class MBDefinition {
    public static final String SYSTEM_ID = "999";
    // Protocol Version
    public static final String PROTOCOL = "2.2";
         // NameSpace
    public static final String NAME_SPACE  = "http://iis.com.dds.osp.itaxi.interface/";

    // Maximum time interval between picking time and current time that Mobile Booker can book
    public final static long MAX_TIME_INTERVAL = 1000*60*10;   //10 minutes

    // Maximum time interval between current time and the last time when querying current server time
    public final static long QUERY_SERVER_TIME_INTERVAL = 1000*60*3;   //3 minutes

    // Favorite flags
    public final static int MB_NOT_FAVORITE = 0;
    public final static int MB_IS_FAVORITE = 1;

    public final static int ADDRESS_TYPE_PICKUP = 1;
    public final static int ADDRESS_TYPE_DROPOFF = 2;

    // Actual assigned taxi ID
    public final static boolean MB_TAXIRIDE_ID = true;
    // Normal ID
    public final static boolean MB_NORMAL_ID = false;

    // maximum sequence number received from MDT, 0xFF
    public static final int MDT_MAX_SEQUENCE_NUM = 255;

    // Enumeration of Credit Card Request Type
    // Add Credit card, Delete Credit Card, Edit Credit Card
    public static enum ccRequestType {
        /**
         * toString() returns the numeric type ID, so using the enum as text gives "2", "3" or "4"
         * instead of the constant name.
         */
        AddCard ("2"),
        DeleteCard ("3"),
        EditCard ("4");

        private final String typeID;

        private ccRequestType (String tID) {
            this.typeID = tID;
        }
        public String toString() {
            return this.typeID;
        }
    }

    // Different account password policies.
    public final static int ACC_NO_ACCOUNT=3;
    /**
     * Policy values run from 0 to 3. MBConfig.useAccountPassword returns -1 when no policy was
     * stored, which matches none of them.
     */
    public final static int ACC_ALWAYS_PASSWORD=2;
    public final static int ACC_PASSWORD_OPTIONAL=1;
    public final static int ACC_NO_PASSWORD=0;

    // Different taxi ride status received from dispatch.
    public final static int MB_STATUS_BOOKED=11;
    /**
     * Dispatch ride statuses run from 11 to 16. That range differs from TRIP_STATUS_* (1 to 5) and
     * DETAIL_STATUS_* (1 to 6), so values from these sets must not be compared with each other.
     */
    public final static int MB_STATUS_ACCEPTED=12;
    public final static int MB_STATUS_ARRIVED=13;
    public final static int MB_STATUS_IN_SERVICE=14;
    public static final int MB_STATUS_COMPLETED=15;
    public static final int MB_STATUS_CANCELLED=16;

    public static final String ADDRESS_FORMAT = "ADDRESSFORMAT";

    // Different booking status after creating a booking
    public final static int MB_JOB_BOOKING = 1;
    /**
     * Local booking progress, 1 to 3. This is a separate scale from MB_BOOK_SUCCESS and
     * MB_BOOK_FAILED, where 0 means success.
     */
    public final static int MB_JOB_BOOKED = 2;
    public final static int MB_JOB_BOOKEDWITHTRIPID = 3;

    // Different booking status from server
    public static final int MB_BOOK_SUCCESS = 0;
    public static final int MB_BOOK_FAILED = 1;

    // Mobile Booker state
    public final static String REGISTER_WAITING = "REGISTER_WAITING";
    public final static String REGISTER_DONE = "REGISTER_DONE";

    /**
     * This set has no cancelled value. Cancellation appears only in MB_STATUS_CANCELLED and
     * DETAIL_STATUS_CANCEL.
     */
    public final static int TRIP_STATUS_BOOKED = 1;
    public final static int TRIP_STATUS_DISPATCHING = 2;
    public final static int TRIP_STATUS_ACCEPTED = 3;
    public final static int TRIP_STATUS_ARRIVED = 4;
    public final static int TRIP_STATUS_COMPLETE = 5;

    // Different current job status
    public final static int DETAIL_STATUS_IN_SERVICE = 1;
    public final static int DETAIL_STATUS_COMPLETE = 2;
    public final static int DETAIL_STATUS_CANCEL = 3;
    public final static int DETAIL_STATUS_NO_SHOW = 4;
    public final static int DETAIL_STATUS_FORCE_COMPLETE = 5;
    public final static int DETAIL_OTHER_IGNORE = 6;

    // Different sliding menu tag
    public final static String MB_TAB_BOOK = "book";
    public final static String MB_TAB_SETTING = "setting";
    public final static String MB_TAB_TRACK = "track";

    public static final String TIME_SELECTED = "SELECTEDTIME";

    // Transfer keyword
    public static final String MB_TRANSFER_JOB = "taxiRideID";
    public static final String MB_TRANSFER_ROUTE = "routeID";

    // Transfer package
    public static final String TIME_BUNDLE = "TIMEBDL";
    public static final String ADDRESS_BUNDLE = "ADDRESSBDL";
    public static final String MAP_ADDRESS_BUNDLE = "MAPADDRESSBUNDLE";
    public static final String MAP_ADDRESS_DETAIL = "ADDRESSDETAIL";
    public static final String MAP_ADDRESS_EDIT_BUNDLE = "MAPADDRESSEDITBUNDLE";
    /**
     * The key string differs from ADDRESS_TYPE's "ADDRESSTYPE", so the two constants are not
     * interchangeable in a bundle.
     */
    public static final String MAP_ADDRESS_TYPE = "ADDRESSTYEP";
    public static final String MAP_ADDRESS_UNIT_NUM = "UNITNUM";
    public static final String PAYMENT_BUNDLE = "PAYMENTBDL";
    public static final String ADDITIONAL_INFO_BUNDLE = "ADDITIONBDL";
    public static final String CREDIT_CARD_BUNDLE = "CREDITCARDBDL";

    // Transfer ID
    public static final String ADDRESS_TYPE = "ADDRESSTYPE";// type can be pickup or drop off
    public static final String ADDRESS_ID = "ADDRESSID"; // unique to an address
    public static final String ADDRESS_RETURN_ID = "ADDRESSRETURNID";
    public static final String ADDITIONAL_INFO_TEXT = "ADDITIONTEXT";
    public static final String PAYMENT_TRID = "PAYMENTTRID";
    public static final String CREDIT_CARD_ID = "CREDITCARDID";

    // Request values
    public static final int TIME_REQUEST = 102;
    /**
     * Codes 101 to 105 are distinct from each other and from MAP_ADDRESS_EDIT_REQUEST (1), so a
     * result handler can tell them apart.
     */
    public static final int ADDRESS_MAP_REQUEST = 101;
    public static final int MAP_ADDRESS_EDIT_REQUEST = 1;
    public static final int ADDITIONAL_INFO_REQUEST = 103;
    public static final int CREDIT_CARD_REQUEST = 104;
    public static final int PAYMENT_REQUEST = 105;

    // MB tag
    public static final String MB_FGMT_TAG_NEW_BOOK = "new_booking";
    /**
     * Fragment tags differ from the MB_TAB_* tags above, for example "settings" against "setting",
     * so one set cannot stand in for the other.
     */
    public static final String MB_FGMT_TAG_BOOKING = "book_taxi";
    public static final String MB_FGMT_TAG_TRACK = "track_bookings";
    public static final String MB_FGMT_TAG_SETTING = "settings";

    // Value that Mobile Booking server requires for booking jobs with payment
    public static final int PAYMENT_ACCOUNT = 1052;
    /**
     * 1052 and 1051 name the payment type. The 0 to 2 values below are a separate scale for
     * whether payment is required.
     */
    public static final int PAYMENT_CREDIT_CARD = 1051;
    public static final int PAYMENT_NOT_REQUIRE = 0;
    public static final int PAYMENT_CC_REQUIRE = 1;
    public static final int PAYMENT_REQUIRE = 2;

    // Graphic specification
    // Special characters to remove from text
    public static final String[] SPECIAL_CHAR_TO_REMOVE = {"%", "[", "]", "<", ">", "\\"};
    // Approximated pixels per character in our default font type and font size
    public static final int TRUNCATE_APPROXIMATE_PIXEL_PER_CHARACTER = 13;
    // The number of character that are going to replace with three dots after truncation
    public static final int TRUNCATE_NUMBER_OF_REPLACE_CHARACTER = 3;
    // Allowed difference between Title textview width/2 and Title Image width
    public static final int TRUNCATE_ALLOWED_WIDTH_DIFFERENCE = 55;
}
