package com.lanvovo.friend;

import com.lanvovo.leavingclingle.LeaveLanvovo_detail;

/**
 * The comments on a check-in or an activity, started by the feeds, Notifications and CheckIn: the same
 * screen as LeaveLanvovo_detail (same extras, DataHolder map and common_comments layout).
 */
public class Common_comments_friends extends LeaveLanvovo_detail {
}
