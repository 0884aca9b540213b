/*
 * Maps attachment mime types to drawable icons and formats byte counts for display.
 * getIconResource decides whether the attachment belongs to a managed profile and then picks
 * between two parallel icon chains, one for personal files and one for work files. Both chains run
 * the same ordered category tests, so a new category must be added to both. Every test compares
 * exact, case-sensitive strings, so null or unknown types fall through to the generic icon. The
 * image, video and audio tests accept a wider set of subtypes only when their flag is true.
 */
package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.attachmentviews.R;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.message.service.BaseAttachment;
import com.garrobex.message.service.EventAttachment;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * Utilities to help with attachments.
 */
public class AttachmentUtils {

    /**
     * An EventAttachment carries its own profile serial number, so its profile is rebuilt from
     * that. Any other attachment is judged by the current profile. Subtype search is always on
     * here, and both arguments must be non-null.
     */
    public static int getIconResource(Context context, final BaseAttachment attachment) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(attachment);
        boolean managedProfile;
        if (attachment instanceof EventAttachment) {
            managedProfile = ProfileManager
                    .isManagedProfile(context, ProfileValue.fromSerialNumber(
                            ((EventAttachment) attachment).profileId));
        } else {
            managedProfile = ProfileManager
                    .isManagedProfile(context, ProfileManager.getCurrentProfile(context));
        }
        return managedProfile
                    ? getWorkIconForMimeType(attachment.mimeType, true)
                    : getIconForMimeType(attachment.mimeType, true);

    }

    /**
     * Returns the icon of the first matching category, or the generic file icon if none match. The
     * category sets share no strings, so branch order changes no current result, but a value added
     * to two sets would take the earlier branch. Example: "image/png" gives the image icon with
     * searchSubtypes true and the generic icon with false. "text/x-vcard" is not text, so it
     * reaches the contact icon.
     */
    public static int getIconForMimeType(String type, boolean searchSubtypes) {
        int resource = R.drawable.commonui_ic_generic_file_24dp;
        if (isImageMimeType(type, searchSubtypes)) {
            resource = R.drawable.commonui_ic_image_file_24dp;
        } else if (isVideoMimeType(type, searchSubtypes)) {
            resource = R.drawable.commonui_ic_movie_file_24dp;
        } else if (isAudioMimeType(type, searchSubtypes)) {
            resource = R.drawable.commonui_ic_music_file_24dp;
        } else if (isTextMimeType(type)) {
            resource = R.drawable.commonui_ic_txt_file_24dp;
        } else if ("application/pdf".equals(type)) {
            resource = R.drawable.commonui_ic_pdf_file_24dp;
        } else if (isDocumentMimeType(type)) {
            resource = R.drawable.commonui_ic_doc_file_24dp;
        } else if (isSpreadsheetMimeType(type)) {
            resource = R.drawable.commonui_ic_excel_file_24dp;
        } else if (isCalendarMimeType(type)) {
            resource = R.drawable.commonui_ic_calendar_file_24dp;
        } else if (isVCardMimeType(type)) {
            resource = R.drawable.commonui_ic_contact_file_24dp;
        } else if (isArchiveMimeType(type)) {
            resource = R.drawable.commonui_ic_zip_file_24dp;
        } else if (isPresentationMimeType(type)) {
            resource = R.drawable.commonui_ic_powerpoint_file_24dp;
        } else if (isEmailMimeType(type)) {
            resource = R.drawable.commonui_ic_email_file_24dp;
        }

        return resource;
    }

    /**
     * Runs the same tests in the same order as getIconForMimeType and returns the work-file
     * variant of each icon. Keep the two chains aligned.
     */
    public static int getWorkIconForMimeType(String type, boolean searchSubtypes) {
        int resource = R.drawable.commonui_ic_generic_work_file_24dp;
        if (isImageMimeType(type, searchSubtypes)) {
            resource = R.drawable.commonui_ic_image_work_file_24dp;
        } else if (isVideoMimeType(type, searchSubtypes)) {
            resource = R.drawable.commonui_ic_movie_work_file_24dp;
        } else if (isAudioMimeType(type, searchSubtypes)) {
            resource = R.drawable.commonui_ic_music_work_file_24dp;
        } else if (isTextMimeType(type)) {
            resource = R.drawable.commonui_ic_txt_work_file_24dp;
        } else if ("application/pdf".equals(type)) {
            resource = R.drawable.commonui_ic_pdf_work_file_24dp;
        } else if (isDocumentMimeType(type)) {
            resource = R.drawable.commonui_ic_doc_work_file_24dp;
        } else if (isSpreadsheetMimeType(type)) {
            resource = R.drawable.commonui_ic_excel_work_file_24dp;
        } else if (isCalendarMimeType(type)) {
            resource = R.drawable.commonui_ic_calendar_work_file_24dp;
        } else if (isVCardMimeType(type)) {
            resource = R.drawable.commonui_ic_contact_work_file_24dp;
        } else if (isArchiveMimeType(type)) {
            resource = R.drawable.commonui_ic_zip_work_file_24dp;
        } else if (isPresentationMimeType(type)) {
            resource = R.drawable.commonui_ic_powerpoint_work_file_24dp;
        } else if (isEmailMimeType(type)) {
            resource = R.drawable.commonui_ic_email_work_file_24dp;
        }

        return resource;
    }

    /**
     * Matches exact strings only, so a type with parameters, such as "text/calendar;
     * charset=utf-8", is not recognised.
     */
    public static boolean isCalendarMimeType(String type) {
        return  "text/x-vcalendar".equals(type)
                || "text/calendar".equals(type);
    }

    public static boolean isVCardMimeType(String type) {
        return "text/x-vcard".equals(type);
    }

    /**
     * Accepts "application/eml" but not "application/msg", the reverse of isEmlOrMsgMimeType. An
     * MSG file therefore gets the generic icon, yet launchViewer still routes it to the EML
     * viewer.
     */
    public static boolean isEmailMimeType(final String type) {
        return "application/eml".equals(type) ||
                "message/rfc822".equals(type);
    }

    public static boolean isSpreadsheetMimeType(String type) {
        return "application/vnd.ms-excel".equals(type)
                || "application/vnd.ms-excel.sheet.macroenabled.12".equals(type)
                || "application/vnd.openxmlformats-officedocument.spreadsheetml.template".equals(type)
                || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(type);
    }

    public static boolean isDocumentMimeType(String type) {
        return "application/msword".equals(type) ||
                "application/vnd.ms-word.document.macroenabled.12".equals(type) ||
                "application/vnd.ms-word.template.macroenabled.12".equals(type) ||
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(type);
    }

    public static boolean isArchiveMimeType(String type) {
        return "application/zip".equals(type)
                || "application/x-gzip".equals(type)
                || "application/vnd.motorola.screen3+gzip ".equals(type)
                || "application/x-tar".equals(type)
                || "application/x-compressed".equals(type)
                || "application/x-compress".equals(type)
                || "application/x-zip-compressed".equals(type)
                || "application/x-7z-compressed".equals(type)
                || "application/x-rar-compressed".equals(type)
                || "application/x-gtar".equals(type);
    }

    public static boolean isPresentationMimeType(String type) {
        return "application/vnd.ms-powerpoint".equals(type)
                || "application/vnd.ms-powerpoint.template.macroenabled.12".equals(type)
                || "application/vnd.ms-powerpoint.presentation.macroenabled.12".equals(type)
                || "application/vnd.ms-powerpoint.slideshow.macroenabled.12".equals(type)
                || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(type);
    }

    public static boolean isImageMimeType(String mimeType, boolean checkSubTypes) {
        if (checkSubTypes) {
            if ("image/*".equals(mimeType) || "image/png".equals(mimeType)
                    || "image/vnd.rim.png".equals(mimeType)
                    || "image/tiff".equals(mimeType)
                    || "image/bmp".equals(mimeType)) {
                return true;
            }
        }
        return "image/gif".equals(mimeType)
                || "image/jpg".equals(mimeType)
                || "image/jpeg".equals(mimeType)
                || "image/pjpeg".equals(mimeType)
                || "image/wbmp".equals(mimeType)
                || "image/vnd.wap.wbmp".equals(mimeType)
                || "image/x-ms-bmp".equals(mimeType)
                || "image/x-bmp".equals(mimeType);
    }

    private static boolean isVideoMimeType(String mimeType, boolean checkSubTypes) {
        if (checkSubTypes) {
            if ("video/*".equals(mimeType)
                    || "video/avi".equals(mimeType)
                    || "video/x-msvideo".equals(mimeType)
                    || "video/mp4".equals(mimeType)
                    || "video/x-matroska".equals(mimeType)
                    || "video/quicktime".equals(mimeType)
                    || "video/3gpp2".equals(mimeType)
                    || "video/ogg".equals(mimeType)
                    || "video/h263".equals(mimeType)
                    || "video/x-m4v".equals(mimeType)
                    || "video/m4v".equals(mimeType)
                    || "video/x-ms-asf".equals(mimeType)
                    || "video/x-ms-wmv".equals(mimeType)
                    || "video/mpeg".equals(mimeType)) {
                return true;
            }
        }
        return "video/3gpp".equals(mimeType);
    }

    /**
     * The base list always matches and includes "application/qcp", so that non-audio top-level
     * type still gets the music icon.
     */
    private static boolean isAudioMimeType(String mimeType, boolean checkSubTypes) {
        if (checkSubTypes) {
            if ("audio/mpeg".equals(mimeType)
                    || "audio/mp3".equals(mimeType)
                    || "audio/x-mpeg".equals(mimeType)
                    || "audio/x-wav".equals(mimeType)
                    || "audio/wav".equals(mimeType)
                    || "audio/mp4".equals(mimeType)
                    || "audio/aac".equals(mimeType)
                    || "audio/3gpp".equals(mimeType)
                    || "audio/3gpp2".equals(mimeType)
                    || "audio/3gp2".equals(mimeType)
                    || "audio/3gpa".equals(mimeType)
                    || "audio/3ga".equals(mimeType)
                    || "audio/x-gsm".equals(mimeType)
                    || "audio/basic".equals(mimeType)
                    || "audio/m4a".equals(mimeType)
                    || "audio/x-ms-wma".equals(mimeType)
                    || "audio/qcelp".equals(mimeType)
                    || "audio/flac".equals(mimeType)
                    || "audio/avi".equals(mimeType)
                    || "audio/imelody".equals(mimeType)
                    || "audio/ogg".equals(mimeType)
                    || "audio/x-ms-asf".equals(mimeType)) {
                return true;
            }
        }
        return "audio/mid".equals(mimeType)
                || "audio/midi".equals(mimeType)
                || "audio/x-midi".equals(mimeType)
                || "audio/x-mid".equals(mimeType)
                || "audio/sp-midi".equals(mimeType)
                || "application/qcp".equals(mimeType)
                || "audio/amr".equals(mimeType);

    }

    /**
     * Matches only these two exact values. Other text subtypes such as "text/html" get the generic
     * icon unless a later test matches them, as the calendar test does.
     */
    private static boolean isTextMimeType(String type) {
        return "text/*".equals(type) || "text/plain".equals(type);
    }

    /**
     * Formats the specified file size into a string.
     *
     * @param context The context.
     * @param size The size in bytes of the file to be formatted.
     * @return The formatted file size.
     */
    public static String formatFileSize(final Context context, final long size) {
        // Units step by 1024 and the value stays a double even for bytes, so the string resource
        // receives a floating-point argument in every branch.
        final int unitResource;
        final double value;
        // Example: 1023 stays in bytes as 1023.0. 1536 is at least 1024 and below 1,048,576, so it
        // takes the kilobyte string with 1.5. A negative size also lands in this branch.
        if (size < 1024) {
            unitResource = R.string.commonui_attachment_bytes;
            value = size;
        } else if (size < (1024 * 1024)) {
            unitResource = R.string.commonui_attachment_kilobytes;
            value = size / 1024.0;
        } else if (size < (1024 * 1024 * 1024)) {
            unitResource = R.string.commonui_attachment_megabytes;
            value = size / (1024 * 1024.0);
        } else {
            unitResource = R.string.commonui_attachment_gigabytes;
            // Every size of 1,073,741,824 bytes or more uses gigabytes, e.g. 3,221,225,472 gives
            // 3.0.
            value = size / (1024 * 1024 * 1024.0);
        }
        return context.getString(unitResource, value);
    }

    /**
     * TextUtils.equals handles null, so a null mime type returns false.
     */
    public static boolean isEmlOrMsgMimeType(final String mimeType) {
        return TextUtils.equals("message/rfc822", mimeType) || TextUtils.equals("application/msg", mimeType);
    }

}
