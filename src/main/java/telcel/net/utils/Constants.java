/*
 * Holds fixed strings for the reporting server request: the server address, a product key, and the
 * event names for user actions in the usage, balance, Wi-Fi finder, feedback, hotspot and
 * activation features.
 */
package telcel.net.utils;

public class Constants {
    //##Constant_for_server_request 
    public static final String REPORTING_SERVER_URL = "https://reporting.example/sync.php";
    public static final String REPORTING_PRODUCT_KEY = "telcel-android";
    /**
     * Values do not always mirror field names: the domestic buy and recharge fields hold strings
     * containing national, and REPORTING_CONFIGURAR holds usage_configurar.
     */
    public static final String REPORTING_USAGE_DOMECTIC = "usage_feature_domestic_selected";
    public static final String REPORTING_USAGE_ROAMING = "usage_feature_roaming_selected";
    public static final String REPORTING_WIFI_FINDER_OPEN = "wifi_finder_feature_open";
    public static final String REPORTING_FEEDBACK_SENT = "feedback_feature_sent";
    public static final String REPORTING_FEEDBACK_ERROR = "feedback_feature_sending_error";
    public static final String REPORTING_USAGE_REQUESTED = "usage_feature_usage_plan_requested";
    public static final String REPORTING_BUY_ROAMING_PLAN = "usage_buy_roaming_plan";
    public static final String REPORTING_BUY_DOMESTIC_PLAN = "usage_buy_national_plan";
    public static final String REPORTING_RECHARGE_ROAMING_PLAN = "balance_recharge_roaming_plan";
    public static final String REPORTING_RECHARGE_DOMESTIC_PLAN = "balance_recharge_national_plan";
    public static final String REPORTING_CONFIGURAR = "usage_configurar";
    public static final String REPORTING_MHS_ACTIVATION = "mhs_feature_activated";
    public static final String REPORTING_USAGE_REQUEST_HAS_FAILED = "usage_feature_usage_plan_request_failed";
    
    public static final String REPORTING_ACTIVATION_SUCCEEDED = "activation_plan_completed";







}
