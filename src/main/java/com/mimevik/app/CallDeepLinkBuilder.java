package com.mimevik.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 根据通话推送数据构造 call deep link。
 */
public final class CallDeepLinkBuilder {
    private CallDeepLinkBuilder() {
    }

    /**
     * Exactly three reason strings count; a null or any other reason does not.
     */
    public static boolean isIsolatedCallHostReason(String reason) {
        return "isolated_rtcv2".equals(reason)
            || "group_webrtc_star".equals(reason)
            || "group_livekit_isolated".equals(reason);
    }

    /**
     * A null reason is not an isolated one, so it gets autostart=1.
     */
    public static boolean shouldAutostartLegacy(String reason) {
        return !isIsolatedCallHostReason(reason);
    }

    public static boolean isGroupDeepLink(String deepLinkUrl) {
        return deepLinkUrl != null && deepLinkUrl.startsWith("mimevik://group/");
    }

    public static String appendQueryParameter(String url, String key, String value) {
        if (url == null || url.trim().isEmpty()) {
            return url;
        }

        if (key == null || key.isEmpty() || value == null) {
            return url;
        }

        String delimiter = url.contains("?") ? "&" : "?";
        return url + delimiter + encode(key) + "=" + encode(value);
    }

    public static String buildCallDeepLink(Map<String, String> data) {
        if (data == null) {
            return null;
        }

        String roomId = emptyToNull(data.get("roomId"));
        String contactId = emptyToNull(data.get("contactId"));
        String contactShortCode = emptyToNull(data.get("contactShortCode"));
        String groupId = emptyToNull(data.get("groupId"));
        String groupShortCode = emptyToNull(data.get("groupShortCode"));
        String reason = emptyToNull(data.get("reason"));
        boolean shouldAutostartLegacy = shouldAutostartLegacy(reason);

        if (contactShortCode != null) {
            // The short code goes into the path without encode, unlike group keys.
            String link = "mimevik://contact/c/" + contactShortCode;
            if (shouldAutostartLegacy) {
                link = appendQueryParameter(link, "autostart", "1");
            }
            if (contactId != null) {
                link = appendQueryParameter(link, "contactId", contactId);
            }
            if (reason != null) {
                link = appendQueryParameter(link, "reason", reason);
            }
            return link;
        }

        if (contactId != null) {
            String link = "mimevik://contact/c/" + contactId;
            if (shouldAutostartLegacy) {
                link = appendQueryParameter(link, "autostart", "1");
            }
            link = appendQueryParameter(link, "contactId", contactId);
            if (reason != null) {
                link = appendQueryParameter(link, "reason", reason);
            }
            return link;
        }

        if (groupShortCode != null) {
            return buildGroupDeepLink(groupShortCode, roomId, reason, shouldAutostartLegacy);
        }

        if (groupId != null) {
            return buildGroupDeepLink(groupId, roomId, reason, shouldAutostartLegacy);
        }

        return null;
    }

    private static String buildGroupDeepLink(
        String groupKey,
        String roomId,
        String reason,
        boolean shouldAutostartLegacy
    ) {
        // The group key is encoded, so characters such as spaces or slashes cannot break the path.
        String link = "mimevik://group/g/" + encode(groupKey);
        if (shouldAutostartLegacy) {
            link = appendQueryParameter(link, "autostart", "1");
        }
        if (roomId != null) {
            link = appendQueryParameter(link, "roomId", roomId);
        }
        if (reason != null) {
            link = appendQueryParameter(link, "reason", reason);
        }
        return link;
    }

    /**
     * Package-private; null, empty and whitespace-only values all become null.
     */
    static String emptyToNull(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the raw-value fallback is reached
     * only if encoding by that name fails.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            return value;
        }
    }
}
