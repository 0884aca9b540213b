/*
 * Collects the content URIs and column projections of the infrastructure app's message provider.
 * Every URI is derived from AUTHORITY_URI by appending one path segment, so all tables share a
 * single authority. The classes only hold constants and cannot be instantiated.
 */
package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract of the infrastructure app's message provider: accounts, messages, their bodies,
 * contacts and attachments, and the attachment rows of calendar events.
 */
public final class MessageContract {

    public static final String AUTHORITY = "com.garrobex.emailservices.provider";

    /**
     * The base for every table URI below; for example, Messages.CONTENT_URI is this URI plus
     * "/message".
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private MessageContract() {
    }

    public static final class Messages {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "message");

        /**
         * Cursor column indexes follow this array's order, so code that reads by position must use
         * the same projection it queried with.
         */
        public static final String[] MESSAGE_PROJECTION = {
                "_id", "remote_id", "folder_id", "account_id", "entity_uri", "mime_type",
                "conversation_entity_uri", "sender", "sender_address", "timestamp", "creation_timestamp",
                "reply_state_timestamp", "subject", "state", "body_preview", "dirty", "deleted",
                "download_images", "meeting_info", "message_class", "message_mime_uri", "attachment_count"};

        /**
         * Inserts sync1 to sync5 after body_preview. This shifts dirty and every later column by
         * five compared with MESSAGE_PROJECTION: dirty is index 15 there and index 20 here.
         */
        public static final String[] MESSAGE_PROJECTION_FOR_SYNC = {
                "_id", "remote_id", "folder_id", "account_id", "entity_uri", "mime_type",
                "conversation_entity_uri", "sender", "sender_address", "timestamp", "creation_timestamp",
                "reply_state_timestamp", "subject", "state", "body_preview", "sync1", "sync2", "sync3",
                "sync4", "sync5", "dirty", "deleted", "download_images", "meeting_info", "message_class",
                "message_mime_uri", "attachment_count"};

        private Messages() {
        }

        /**
         * The named bits of a message's state column.
         */
        public static final class StateFlags {
            /**
             * Each flag is a single bit of the state column, so it is tested with a bitwise AND,
             * as in (state & READ) != 0.
             */
            public static final long READ = 0x40L;
            public static final long UNREAD = 0x80L;
        }
    }

    public static final class Conversations {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "conversation");

        private Conversations() {
        }
    }

    public static final class MessageBodies {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "body");

        /**
         * Gives the column order of body rows; the sync1 to sync5 columns come last.
         */
        public static final String[] QUERY_PROJECTION = {
                "_id", "message_id", "account_id", "type", "path", "message_body_uri", "state", "data",
                "sync1", "sync2", "sync3", "sync4", "sync5"};

        private MessageBodies() {
        }
    }

    public static final class MessageContacts {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "contact");

        /**
         * Gives the column order of message contact rows, each tied to a message and an account.
         */
        public static final String[] QUERY_PROJECTION = {
                "_id", "message_id", "account_id", "name", "friendly_name", "address", "address_type",
                "field_type"};

        private MessageContacts() {
        }
    }

    /**
     * A message's attachments; the id appended is the message's.
     */
    public static final class MessageAttachments {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "message_attachment");

        private MessageAttachments() {
        }
    }

    /**
     * Attachments of messages, one row each.
     */
    public static final class AttachmentContract {
        /**
         * Rows live at path attachment, one per attachment, whereas MessageAttachments keys its
         * rows by message id.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "attachment");
        public static final Uri NOTIFY_URI = Uri.withAppendedPath(AUTHORITY_URI, "attachment_notify");

        private AttachmentContract() {
        }

        /**
         * Account rows of this message provider, at path account under AUTHORITY_URI, not the
         * provider named in AccountContract.
         */
        public static final class AccountsContract {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "account");

            public static final String[] PROJECTION = {
                    "_id", "display_name", "name", "type", "cp_authority", "package_name", "application_name",
                    "description", "status", "capabilities", "application_icon", "application_icon_res_name",
                    "color", "profile_id", "local_acct_id", "show_splat", "automatic_add_addresses_field_type",
                    "automatic_add_addresses_list"};

            /**
             * Refers to the same array as PROJECTION, so a change to either one's elements shows
             * through both.
             */
            public static final String[] DEFAULT_PROJECTION = PROJECTION;

            private AccountsContract() {
            }
        }

        /**
         * The sub-type (the email service) of each account.
         */
        public static final class AccountSubTypeColumns {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "account_subtype");

            private AccountSubTypeColumns() {
            }
        }
    }

    /**
     * Attachments of calendar events, one row each.
     */
    public static final class AttachmentRowColumns {
        /**
         * Event attachment rows also live under the message provider's authority, at path
         * event_attachment.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "event_attachment");
        public static final Uri NOTIFY_URI = Uri.withAppendedPath(AUTHORITY_URI, "event_attachment_notify");

        private AttachmentRowColumns() {
        }
    }
}
