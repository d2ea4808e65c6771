package com.bririlia.daniubiji.api;

public class ApiUrls {
    // The system property daniubiji.server ("host:port") points every URL at another server.
    private static final String[] server = System.getProperty("daniubiji.server", "203.0.113.10:80").split(":");
    public static String host = server[0];
    public static String port = server[1];
    public static final String lastVersionUrl = "http://" + host + ":" + port + "/notebook/user/getLastVersion?";
    public static final String initGuestUrl = "http://" + host + ":" + port + "/notebook/user/initGuest?";
    public static final String hintUrl = "http://" + host + ":" + port + "/notebook/user/getHint";
    public static final String signInUrl = "http://" + host + ":" + port + "/notebook/user/sign_in?";
    public static final String signUpUrl = "http://" + host + ":" + port + "/notebook/user/sign_up?";
    public static final String timelinesUrl = "http://" + host + ":" + port + "/notebook/timeline/getTimelines";
    public static final String subjectsUrl = "http://" + host + ":" + port + "/notebook/explore/getSubjects";
    public static final String publishContentsUrl = "http://" + host + ":" + port + "/notebook/explore/requestContentsForPublish";
    public static final String countriesUrl = "http://" + host + ":" + port + "/notebook/explore/getCountries";
    public static final String gradesUrl = "http://" + host + ":" + port + "/notebook/explore/getGrades";
    public static final String contentRankingsBySubUrl = "http://" + host + ":" + port + "/notebook/explore/getContentRankingsBySub";
    public static final String publicContentRankingsUrl = "http://" + host + ":" + port + "/notebook/explore/public_content_rankings";

    public static final String personalNoteListUrl = "http://" + host + ":" + port + "/notebook/notebook/getPersonalNoteList";
    public static final String updatePageSortUrl = "http://" + host + ":" + port + "/notebook/notebook/updatePageSort";
    public static final String deletePageInfoUrl = "http://" + host + ":" + port + "/notebook/notebook/deletePageInfo";
    public static final String editNotebookViewUrl = "http://" + host + ":" + port + "/notebook/notebook/editNotebookView";
    public static final String saveNotebookUrl = "http://" + host + ":" + port + "/notebook/notebook/saveNotebook";
    public static final String deleteNotebookUrl = "http://" + host + ":" + port + "/notebook/notebook/deleteNotebook";
    public static final String likeNotebookUrl = "http://" + host + ":" + port + "/notebook/notebook/likeNotebook";

    public static final String pageInfoUrl = "http://" + host + ":" + port + "/notebook/notebook/getPageInfo";
    public static final String uploadPicUrl = "http://" + host + ":" + port + "/notebook/notebook/uploadPic";
    public static final String pageSizeUrl = "http://" + host + ":" + port + "/notebook/notebook/requestPageSize";
    public static final String noteCommentUrl = "http://" + host + ":" + port + "/notebook/notebook/requestNoteComment";
    public static final String saveNoteCommentUrl = "http://" + host + ":" + port + "/notebook/notebook/saveNoteComment";

    public static final String createMessageUrl = "http://" + host + ":" + port + "/notebook/notebook/requestCreateMessage";
    public static final String messagesUrl = "http://" + host + ":" + port + "/notebook/notebook/requestMessages";
    public static final String addNormalTagUrl = "http://" + host + ":" + port + "/notebook/notebook/requestAddNormalTag";
    public static final String tagsUrl = "http://" + host + ":" + port + "/notebook/notebook/requestTags";

    public static final String reportViolationNoteUrl = "http://" + host + ":" + port + "/notebook/notebook/reportViolationNote?";

    public static final String likedNoteListUrl = "http://" + host + ":" + port + "/notebook/notebook/getLikedNoteList";

    public static final String enterProfileViewUrl = "http://" + host + ":" + port + "/notebook/user/enterProfileView";
    public static final String userInfoUrl = "http://" + host + ":" + port + "/notebook/user/requestUserInfo";
    public static final String saveUserInfoUrl = "http://" + host + ":" + port + "/notebook/user/requestSaveUserInfo";
    public static final String requireSaveUrl = "http://" + host + ":" + port + "/notebook/user/sendRequireSave?";
    public static final String signOutUrl = "http://" + host + ":" + port + "/notebook/user/requestSignOut?";
    public static final String userDataUrl = "http://" + host + ":" + port + "/notebook/user/requestUserData";
    public static final String setFollowUrl = "http://" + host + ":" + port + "/notebook/user/setFollow";
    public static final String followingUrl = "http://" + host + ":" + port + "/notebook/user/getFollowing";
    public static final String followerUrl = "http://" + host + ":" + port + "/notebook/user/getFollower";
}
