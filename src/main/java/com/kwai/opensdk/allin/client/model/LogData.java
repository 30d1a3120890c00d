/*
 * Immutable analytics record made through one of two builders. CustomBuilder fixes the kind to
 * custom and fills only action and detail, while TaskBuilder collects every field through chained
 * setters. Both end in the one private constructor. Report.report logs String.valueOf of the
 * record, which is this class's toString.
 */
package com.kwai.opensdk.allin.client.model;

import android.os.Bundle;

/**
 * One analytics record: a custom event (action and detail) or a task event (action with its
 * params, session, status, operation type and type). Built with {@link #createCustomBuilder}
 * or {@link #createTaskBuilder}; its text form is what the log keeps.
 */
public class LogData {
    /**
     * Kind tags written into toString, so a reader of the log can tell which builder made the
     * record.
     */
    private static final String KIND_CUSTOM = "custom";
    private static final String KIND_TASK = "task";

    private final String kind;
    private final String action;
    private final String detail;
    private final Bundle params;
    private final boolean realTime;
    private final String sessionId;
    private final int status;
    private final int operationType;
    private final int type;

    /**
     * Private, so records come only from the two builders; params is the Bundle reference the
     * builder held.
     */
    private LogData(String kind, String action, String detail, Bundle params, boolean realTime,
                    String sessionId, int status, int operationType, int type) {
        this.kind = kind;
        this.action = action;
        this.detail = detail;
        this.params = params;
        this.realTime = realTime;
        this.sessionId = sessionId;
        this.status = status;
        this.operationType = operationType;
        this.type = type;
    }

    public static CustomBuilder createCustomBuilder(String action, String detail) {
        return new CustomBuilder(action, detail);
    }

    public static TaskBuilder createTaskBuilder() {
        return new TaskBuilder();
    }

    @Override
    public String toString() {
        // Fields print in declaration order, and null strings or a null Bundle print as null. For
        // example, a custom record reads LogData{kind=custom, action=..., detail=..., params=null,
        // realTime=false, sessionId=null, status=0, operationType=0, type=0}.
        return "LogData{kind=" + kind + ", action=" + action + ", detail=" + detail
                + ", params=" + params + ", realTime=" + realTime + ", sessionId=" + sessionId
                + ", status=" + status + ", operationType=" + operationType + ", type=" + type + "}";
    }

    public static class CustomBuilder {
        private final String action;
        private final String detail;

        CustomBuilder(String action, String detail) {
            this.action = action;
            this.detail = detail;
        }

        public LogData build() {
            // Custom records carry no params, session or codes; those are fixed to null, false and
            // zero.
            return new LogData(KIND_CUSTOM, action, detail, null, false, null, 0, 0, 0);
        }
    }

    public static class TaskBuilder {
        private String action;
        private String detail;
        private Bundle params;
        private boolean realTime;
        private String sessionId;
        private int status;
        private int operationType;
        private int type;

        /**
         * Package-private, so callers outside this package get a builder only through
         * createTaskBuilder.
         */
        TaskBuilder() {
        }

        /**
         * Each setter returns the same builder so that calls chain; setting a field twice keeps
         * the last value.
         */
        public TaskBuilder action(String action) {
            this.action = action;
            return this;
        }

        public TaskBuilder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public TaskBuilder params(Bundle params) {
            this.params = params;
            return this;
        }

        public TaskBuilder realTime(boolean realTime) {
            this.realTime = realTime;
            return this;
        }

        public TaskBuilder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public TaskBuilder status(int status) {
            this.status = status;
            return this;
        }

        public TaskBuilder operationType(int operationType) {
            this.operationType = operationType;
            return this;
        }

        public TaskBuilder type(int type) {
            this.type = type;
            return this;
        }

        /**
         * Fields never set keep their defaults (null, false or 0). build can be called more than
         * once, and each call makes a new record from the builder's current values.
         */
        public LogData build() {
            return new LogData(KIND_TASK, action, detail, params, realTime, sessionId, status,
                    operationType, type);
        }
    }
}
