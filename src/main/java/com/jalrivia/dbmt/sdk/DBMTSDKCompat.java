package com.jalrivia.dbmt.sdk;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * DBMT compat SDK - java
 *
 */
public class DBMTSDKCompat {

    /**
     * This is a plain Java interface so that Java callers can pass a lambda without depending on
     * Kotlin function types.
     */
    public static interface OnDBMTCallback {
        /**
         * 迁移、更新过程中产生的回调函数
         *
         * @param name   过程名称
         * @param table  需要进行DBMT的数据表名
         * @param offset 当前执行到表的第几条数据
         * @param sum    当前表需要进行DBMT的数据数据
         */
        void onProgress(@NotNull String name, @NotNull String table, int offset, int sum);
    }

    /**
     * 将老表数据迁移到新表中，以完成对模块表结构变更的适配
     *
     * @param module   DBMTModule
     * @param callback 回调
     */
    public static void migrate(@NotNull DBMTModule module, @NotNull OnDBMTCallback callback) {
        // Passing an empty ID list and a batch size of 1000 makes this the same call as the full
        // overload with those values, so all three migrate overloads reach one code path.
        migrate(module, new ArrayList<>(), 1000, callback);
    }

    /**
     * 将老表数据迁移到新表中，以完成对模块表结构变更的适配
     *
     * @param module   DBMTModule
     * @param fromIds  ID 列表
     * @param callback 回调
     */
    public static void migrate(
            @NotNull DBMTModule module,
            @NotNull List<Integer> fromIds,
            @NotNull OnDBMTCallback callback
    ) {
        migrate(module, fromIds, 1000, callback);
    }

    /**
     * 将老表数据迁移到新表中，以完成对模块表结构变更的适配
     *
     * @param module               DBMTModule
     * @param fromIds              ID 列表
     * @param transactionBatchSize 批量处理时的分批大小
     * @param callback             回调
     */
    public static void migrate(
            @NotNull DBMTModule module,
            @NotNull List<Integer> fromIds,
            int transactionBatchSize,
            @NotNull OnDBMTCallback callback
    ) {
        // DBMTSDK.INSTANCE takes a lambda that must return a value, so this Java callback is
        // adapted by forwarding the four arguments unchanged and returning null, which matches a
        // Kotlin function returning Unit.
        DBMTSDK.INSTANCE.migrate(module, fromIds, transactionBatchSize, (name, table, offset, sum) -> {
            callback.onProgress(name, table, offset, sum);
            return null;
        });
    }

    /**
     * 将新表数据同步至老表中
     *
     * @param module   DBMTModule
     * @param callback 回调
     */
    public static void update(@NotNull DBMTModule module, @NotNull OnDBMTCallback callback) {
        // Like migrate, this defaults to an empty ID list and a batch size of 1000 before
        // delegating.
        update(module, new ArrayList<>(), 1000, callback);
    }

    /**
     * 将新表数据同步至老表中
     *
     * @param module   DBMTModule
     * @param fromIds  ID 列表
     * @param callback 回调
     */
    public static void update(
            @NotNull DBMTModule module,
            @NotNull List<Integer> fromIds,
            @NotNull OnDBMTCallback callback
    ) {
        update(module, fromIds, 1000, callback);
    }

    /**
     * 将新表数据同步至老表中
     *
     * @param module               DBMTModule
     * @param fromIds              ID 列表
     * @param transactionBatchSize 批量处理时的分批大小
     * @param callback             回调
     */
    public static void update(
            @NotNull DBMTModule module,
            @NotNull List<Integer> fromIds,
            int transactionBatchSize,
            @NotNull OnDBMTCallback callback
    ) {
        // This uses the same adapter as migrate: progress is forwarded unchanged and null is
        // returned only to satisfy the lambda's return type.
        DBMTSDK.INSTANCE.update(module, fromIds, transactionBatchSize, (name, table, offset, sum) -> {
            callback.onProgress(name, table, offset, sum);
            return null;
        });
    }

    /**
     * 获取迁移时的错误项
     */
    @NotNull
    public static List<DBMTError> migrateErrors() {
        // The errors of the last migrate or update, straight from DBMTSDK.INSTANCE.
        return DBMTSDK.INSTANCE.migrateErrors();
    }

}
