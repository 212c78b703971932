/*
 * Holds the string names under which values are passed as Intent parameters, so that the sender
 * and the receiver of a value refer to one shared constant instead of repeating literals. Each
 * field is a compile-time String constant, so Java copies its value into every class that uses it,
 * and a changed value only reaches classes that are recompiled afterwards.
 */
package com.ralmefen.app.utils;

/**
 * Keys for Intents parameters names.
 * 
 */
public class Key {
    /**
     * Extras are looked up by exact, case-sensitive string match, so a sender and a receiver that
     * disagree on a value get no error: the lookup just finds nothing and returns the getter's
     * default.
     */
    public final static String REQUEST_CODE = "req_code";
    public final static String RESULT_CODE = "res_code";
    public final static String DATA = "data";
    public final static String SYSTEM_ID = "sys_id";
    public final static String USER_ID = "usr_id";
    public final static String EMPLOYEE_ID = "employee_id";
    public final static String EMPLOYER_ID = "employer_id";
    public final static String USER_TYPE = "usr_type";
    public final static String EMPLOYEE_TYPE = "employee_type";
    public final static String EMPLOYER_TYPE = "employer_type";
    public final static String REMOVE_OPTION = "delete_option";
    public final static String CREATE_NEW = "add";
    public final static String FRAGMENT_ID = "fragment_id";
    public final static String MODE = "mode";
    public final static String MODIFY_ENTITY = "modify";
    public final static String EDIT_ENTITY = "edit";
    public final static String CREATE_NEW_ENTITY = "create";
    /**
     * Filter keys share the "f_" prefix, with ids ending in "_id" and numeric bounds in "_value";
     * following that pattern keeps a new filter key from matching any other key.
     */
    public final static String TEXT_FILTER = "f_query";
    public final static String SEX_FILTER = "f_sex";
    public final static String CITY_FILTER = "f_city_id";
    public final static String STATE_FILTER = "f_state_id";
    public final static String OCCUPATION_FILTER = "f_occupation_id";
    public final static String CAREER_FILTER = "f_career_id";
    public final static String MIN_AGE_FILTER = "f_min_age_value";
    public final static String MAX_AGE_FILTER = "f_max_age_value";
    public final static String MARITAL_STATUS_FILTER = "f_marital_status_id";
    public final static String CHILDREN_FILTER = "f_children";
    public final static String PAY_WAY_FILTER = "f_pay_way_id";
    public final static String MIN_MONEY_FILTER = "f_min_money_value";
    public final static String LANGUAGE_FILTER = "f_language_id";
    public final static String MIN_HEIGHT_FILTER = "f_min_height_value";
    public final static String MAX_HEIGHT_FILTER = "f_max_height_value";
    public final static String SKIN_FILTER = "f_skin_color_id";
    public final static String PHYSIQUE_FILTER = "f_physique_id";
    public final static String EYES_FILTER = "f_eyes_color_id";
    public final static String PRO_FILTER = "f_pro_level_id";
    /**
     * Deprecated fields keep their value, so they still name the same parameter, but every
     * reference to them draws a compiler deprecation warning.
     */
    @Deprecated
    public final static String REMOTE_FILTER = "f_remote";
    public final static String WORKS_FILTER = "f_work_id";
    public final static String TIME_FILTER = "f_time_id";
    public final static String RACE_ID = "competition_id";
    public final static String ERROR_ID = "error_id";
    public final static String ERROR_RES = "error_resid";
    public final static String RESID = "res_id";
    public final static String PAGE_INDEX = "page_index";
    public final static String POSITION = "position";
    public final static String CAPABLE_PARAM = "capable";
    public final static String LIABLE_PARAM = "liable";
    public final static String DEAL_PARAM = "deal";
    public final static String U1 = "u1";
    public final static String U2 = "u2";
    public final static String GOTO = "goto";
    public final static String LOOK_PARAM = "look";
    public final static String TELL_PARAM = "tell";
    public final static String TRUSTED_PARAM = "trusted";
    public final static String SOCIAL_PARAM = "social";
    /**
     * This has the same value as FRAGMENT_ID, "fragment_id", so a value put under one of the two
     * names is read back under the other within the same Intent or Bundle.
     */
    public final static String STATE_SELECTED_FRAGMENT = "fragment_id";
    public final static String OFFER_ID = "offer_id";
    public final static String TITLE = "title";
    public final static String HTML = "html";
    public final static String VIRTUAL_IMEI = "VIMEI";
    public final static String MSG_ACTIVITY_IN_STACK = "msg_act_in_stack";
    public final static String ACCOUNT_ID = "account_id";
    public final static String IS_PRO = "is_pro";
    public final static String SHOW_FILL_CV_WARNING = "fill_curriculum_warning";
    public final static String G2_SCHEDULE = "go2_schedule";
    public final static String ZERO_WARNING = "zero_warning";
    public final static String DISABLE_BAR = "disable_bar";
    public final static String NO_SHOW_START_WIZARD = "no_show_start_wizard";
    @Deprecated
    public final static String NO_SHOW_WORKS_WIZARD = "no_show_works_wizard";
    @Deprecated
    public final static String NO_SHOW_OFFERS_WIZARD = "no_show_offers_wizard";
    public final static String NEW_ACCOUNT_WIZARD = "new_account_wizard";
    public final static String CAUSE = "cause";
}
