/*
 * Builds the full URL of every server endpoint the app calls, once, when the class is initialized.
 * The server address comes from a system property or a built-in default, is split into host and
 * port, and is joined with a scheme and a fixed path for each endpoint. Paths fall under the
 * /notebook/user, /notebook/explore, /notebook/timeline and /notebook/notebook prefixes.
 */
package com.bririlia.daniubiji.api;

/**
 * Static fields initialize top to bottom, so server, host, port and scheme are set before any URL
 * below reads them.
 */
public class ApiUrls {
    // The system property daniubiji.server ("host:port") points every URL at another server, such as
    // the stand-in, which speaks plain HTTP; the app's own server is reached over HTTPS.
    private static final String[] server = System.getProperty("daniubiji.server", "203.0.113.10:443").split(":");
    /**
     * The property value must contain a colon: h:8080 gives host h and port 8080, while a value
     * with no colon leaves server with one element, and reading server[1] then fails class
     * initialization. Text after a second colon is dropped.
     */
    public static String host = server[0];
    public static String port = server[1];
    /**
     * Only the presence of the property is checked, so any value, even one naming the default
     * server, selects http.
     */
    public static String scheme = System.getProperty("daniubiji.server") != null ? "http" : "https";
    /**
     * Each URL is concatenated once from scheme, host, port and path; because those three fields
     * are public and not final, reassigning them later leaves every URL unchanged. With the
     * override h:8080 this one is http, then h, then port 8080, then
     * /notebook/user/getLastVersion?.
     */
    public static final String lastVersionUrl = scheme + "://" + host + ":" + port + "/notebook/user/getLastVersion?";
    public static final String initGuestUrl = scheme + "://" + host + ":" + port + "/notebook/user/initGuest?";
    /**
     * URLs ending in a question mark are ready for a query string to be appended directly; those
     * without one, like this, carry no separator.
     */
    public static final String hintUrl = scheme + "://" + host + ":" + port + "/notebook/user/getHint";
    public static final String signInUrl = scheme + "://" + host + ":" + port + "/notebook/user/sign_in?";
    public static final String signUpUrl = scheme + "://" + host + ":" + port + "/notebook/user/sign_up?";
    public static final String timelinesUrl = scheme + "://" + host + ":" + port + "/notebook/timeline/getTimelines";
    public static final String subjectsUrl = scheme + "://" + host + ":" + port + "/notebook/explore/getSubjects";
    public static final String publishContentsUrl = scheme + "://" + host + ":" + port + "/notebook/explore/requestContentsForPublish";
    public static final String countriesUrl = scheme + "://" + host + ":" + port + "/notebook/explore/getCountries";
    public static final String gradesUrl = scheme + "://" + host + ":" + port + "/notebook/explore/getGrades";
    public static final String contentRankingsBySubUrl = scheme + "://" + host + ":" + port + "/notebook/explore/getContentRankingsBySub";
    public static final String publicContentRankingsUrl = scheme + "://" + host + ":" + port + "/notebook/explore/public_content_rankings";

    public static final String personalNoteListUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/getPersonalNoteList";
    public static final String updatePageSortUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/updatePageSort";
    public static final String deletePageInfoUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/deletePageInfo";
    public static final String editNotebookViewUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/editNotebookView";
    public static final String saveNotebookUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/saveNotebook";
    public static final String deleteNotebookUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/deleteNotebook";
    public static final String likeNotebookUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/likeNotebook";

    public static final String pageInfoUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/getPageInfo";
    public static final String uploadPicUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/uploadPic";
    public static final String pageSizeUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/requestPageSize";
    public static final String noteCommentUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/requestNoteComment";
    public static final String saveNoteCommentUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/saveNoteComment";

    public static final String createMessageUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/requestCreateMessage";
    public static final String messagesUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/requestMessages";
    public static final String addNormalTagUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/requestAddNormalTag";
    public static final String tagsUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/requestTags";

    public static final String reportViolationNoteUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/reportViolationNote?";

    public static final String likedNoteListUrl = scheme + "://" + host + ":" + port + "/notebook/notebook/getLikedNoteList";

    /**
     * Profile, session and follow endpoints return to the /notebook/user prefix.
     */
    public static final String enterProfileViewUrl = scheme + "://" + host + ":" + port + "/notebook/user/enterProfileView";
    public static final String userInfoUrl = scheme + "://" + host + ":" + port + "/notebook/user/requestUserInfo";
    public static final String saveUserInfoUrl = scheme + "://" + host + ":" + port + "/notebook/user/requestSaveUserInfo";
    public static final String requireSaveUrl = scheme + "://" + host + ":" + port + "/notebook/user/sendRequireSave?";
    public static final String signOutUrl = scheme + "://" + host + ":" + port + "/notebook/user/requestSignOut?";
    public static final String userDataUrl = scheme + "://" + host + ":" + port + "/notebook/user/requestUserData";
    public static final String setFollowUrl = scheme + "://" + host + ":" + port + "/notebook/user/setFollow";
    public static final String followingUrl = scheme + "://" + host + ":" + port + "/notebook/user/getFollowing";
    public static final String followerUrl = scheme + "://" + host + ":" + port + "/notebook/user/getFollower";
}
