/*
 * Stores ad rows in the "advert" table through the AdDatabase singleton it gets from BaseDao, and
 * builds that table's CREATE statement for AdDatabase.onCreate. saveAd and deleteAd both start
 * with findIdByAdId. For a positive ad id, saveAd deletes the existing row before it inserts, so
 * it replaces the row rather than adding a duplicate. queryAdsByStyle turns unexpired rows of one
 * style back into AdInfo objects. It keeps only those that AdUtils.shouldShow accepts and that
 * share the highest priority found. Column names live in the nested AdDbHelper, so the queries and
 * the schema use the same strings.
 */
package com.mivinex.plugin.ad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告数据表
 * 
 */
public class AdDataDao extends BaseDao {

    /**
     * Binds this DAO to the "advert" table, the same name as AdDatabase.Tables.ADSDATATABLE that
     * createTableSql uses; the executor name is only stored on BaseDao.
     */
    public AdDataDao(Context context) {
        super(context, "AdDataExecutor", "advert");
    }

    /**
     * 根据广告id查询数据库中已保存的广告id，未找到时返回0
     */
    public long findIdByAdId(long adId) {

        // Stays 0 when the cursor is null or has no row, so callers read 0 as "not stored".
        long idInDb = 0;
        Cursor cursor = database.query(tableName, null, AdDbHelper.AD_ID + "=?",
                new String[] { String.valueOf(adId) }, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Reads back the adid column of the first match, so a found value equals the
                // argument: with ad 42 stored this returns 42, otherwise 0.
                idInDb = cursor.getLong(cursor.getColumnIndex(AdDbHelper.AD_ID));
            }
            // On an empty result AdDatabase.query has already closed this cursor; closing here
            // covers the found case.
            cursor.close();
        }
        return idInDb;

    }

    /**
     * 删除广告
     */
    public long deleteAd(AdInfo adInfo) {
        long adId = adInfo.getAdId();
        // When the ad is not stored this is 0, so the delete below then targets rows whose adid is
        // 0.
        long idInDb = findIdByAdId(adId);
        // Returns the number of rows deleted.
        return database.delete(tableName, AdDbHelper.AD_ID + "=?", new String[] { String.valueOf(idInDb) });
    }

    /**
     * 保存广告，已存在的同id广告先删除
     */
    public long saveAd(AdInfo adInfo) {
        long idInDb = findIdByAdId(adInfo.getAdId());
        // Only a stored id (positive) triggers the delete, so repeated saves of the same ad leave
        // one row.
        if (idInDb > 0) {
            database.delete(tableName, AdDbHelper.AD_ID + "=?", new String[] { String.valueOf(idInDb) });
        }
        ContentValues values = new ContentValues();
        // X_AdType, X_FailUrl, X_ShowTime and X_ShowCount are not put here, so a saved row leaves
        // them null.
        if (adInfo != null) {
            values.put(AdDbHelper.AD_ID, adInfo.getAdId());
            values.put(AdDbHelper.END_TIME, adInfo.getEndTime());
            values.put(AdDbHelper.AD_DATA, adInfo.getAdData());
            values.put(AdDbHelper.REFRESH_TIME, adInfo.getRefreshTime());
            values.put(AdDbHelper.PERIOD, adInfo.getPeriod());
            values.put(AdDbHelper.PRIORITY, adInfo.getAdLevel());
            values.put(AdDbHelper.ICON_URL, adInfo.getIconUrl());
            values.put(AdDbHelper.ICON_TITLE, adInfo.getIconTitle());
            values.put(AdDbHelper.ICON_DESCRIPTION, adInfo.getAdDescription());
            values.put(AdDbHelper.AD_STYLE, adInfo.getAdStyle());

        }
        // Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails.
        return database.insert(tableName, values);
    }

    /**
     * 根据广告类型获得有效的广告列表（仅最高优先级）
     */
    public List<AdInfo> queryAdsByStyle(int adStyle) {
        List<AdInfo> adList = new ArrayList<AdInfo>();
        // Keeps rows of the given style whose end time, stored as TEXT, is greater than
        // AdUtils.getTodayDate as text. The rows are sorted by priority descending, so the first
        // row carries the highest priority.
        Cursor adCursor = database.query(tableName, null, AdDbHelper.AD_STYLE + "=? and " + AdDbHelper.END_TIME
                + ">?", new String[] { String.valueOf(adStyle), AdUtils.getTodayDate() }, null, null, AdDbHelper.PRIORITY
                + " DESC", null);
        if (adCursor != null) {
        	// Remains 0 when the result has no first row.
        	int maxPriority = 0;
        	 if(adCursor.moveToFirst()) {
                 // Because of the descending sort, this is the maximum: with priorities 5, 5, 3 it
                 // is 5, and at most the two level-5 ads are returned.
                 maxPriority = adCursor.getInt(adCursor.getColumnIndex(AdDbHelper.PRIORITY));
             }
        	 adCursor.moveToFirst();
            while (!adCursor.isAfterLast()) {
                AdInfo adInfo = new AdInfo();
                adInfo.setAdData(adCursor.getString(adCursor.getColumnIndex(AdDbHelper.AD_DATA)));
                adInfo.setAdId(adCursor.getLong(adCursor.getColumnIndex(AdDbHelper.AD_ID)));
                adInfo.setEndTime(adCursor.getString(adCursor.getColumnIndex(AdDbHelper.END_TIME)));
                adInfo.setRefreshTime(adCursor.getLong(adCursor.getColumnIndex(AdDbHelper.REFRESH_TIME)));
                adInfo.setPeriod(adCursor.getString(adCursor.getColumnIndex(AdDbHelper.PERIOD)));
                adInfo.setAdLevel(adCursor.getInt(adCursor.getColumnIndex(AdDbHelper.PRIORITY)));
                adInfo.setIconUrl(adCursor.getString(adCursor.getColumnIndex(AdDbHelper.ICON_URL)));
                adInfo.setIconTitle(adCursor.getString(adCursor.getColumnIndex(AdDbHelper.ICON_TITLE)));
                adInfo.setAdDescription(adCursor.getString(adCursor.getColumnIndex(AdDbHelper.ICON_DESCRIPTION)));
                // An ad must pass shouldShow and also sit at maxPriority. A lower-priority ad is
                // dropped even when no top-priority ad passes shouldShow, and that can leave the
                // list empty.
                if (AdUtils.shouldShow(adInfo)) {
                	if(adInfo.getAdLevel() == maxPriority)
                    adList.add(adInfo);
                }
                adCursor.moveToNext();
            }
        }
        if (adCursor != null && !adCursor.isClosed()) {
            adCursor.close();
        }
        // Never null; an empty list means no ad qualified.
        return adList;
    }

    /**
     * 广告表字段
     * 
     */
    public static class AdDbHelper {

        /**
         * //广告类型
         * **/
        private static final String AD_TYPE = "X_AdType";
        /**
         * X_AdType, X_FailUrl, X_ShowTime and X_ShowCount appear only in createTableSql; no method
         * here reads or writes them.
         */
        private static final String FAIL_URL = "X_FailUrl";
        private static final String REFRESH_TIME = "X_RefreshTime";
        private static final String SHOW_TIME = "X_ShowTime";
        private static final String END_TIME = "X_EndTime";
        /**
         * //广告数据
         * **/
        private static final String AD_DATA = "addata";
        /**
         * //广告样式
         * **/
        private static final String AD_STYLE = "adstyle";
        /**
         * //广告周期
         * **/
        private static final String PERIOD = "X_Period";
        /**
         * //广告展示次数
         * **/
        private static final String SHOW_COUNT = "X_ShowCount";
        /**
         * //广告优先级
         * **/
        private static final String PRIORITY = "X_Priority";
        private static final String ICON_URL = "I_Url";
        /**
         * //标题
         * **/
        private static final String ICON_TITLE = "I_Title";
        /**
         * Holds AdInfo's ad description: saveAd writes it from getAdDescription and
         * queryAdsByStyle reads it into setAdDescription.
         */
        private static final String ICON_DESCRIPTION = "I_Description";

        /**
         * //广告id
         * **/
        public static final String AD_ID = "adid";

    }

    /**
     * Only adid is NOT NULL, and there is no primary key or unique constraint, so one row per ad
     * id depends on saveAd deleting before it inserts.
     */
    public static String createTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(AdDatabase.Tables.ADSDATATABLE).append("(")
                .append(AdDbHelper.AD_TYPE).append(" TEXT,").append(AdDbHelper.FAIL_URL).append(" TEXT,")
                .append(AdDbHelper.REFRESH_TIME).append(" LONG,").append(AdDbHelper.SHOW_TIME).append(" LONG,")
                .append(AdDbHelper.END_TIME).append(" TEXT,").append(AdDbHelper.AD_DATA).append(" TEXT,")
                .append(AdDbHelper.AD_STYLE).append(" INTEGER,").append(AdDbHelper.PERIOD).append(" TEXT,")
                .append(AdDbHelper.SHOW_COUNT).append(" INTEGER,").append(AdDbHelper.PRIORITY).append(" INTEGER,")
                .append(AdDbHelper.ICON_URL).append(" TEXT,").append(AdDbHelper.ICON_TITLE).append(" TEXT,")
                .append(AdDbHelper.ICON_DESCRIPTION).append(" TEXT,").append(AdDbHelper.AD_ID)
                .append(" LONG NOT NULL").append(");");

        return builder.toString();
    }

}
