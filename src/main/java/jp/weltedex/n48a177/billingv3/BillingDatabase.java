/*
 * Stores purchase records in a SQLite file that the constructor opens for writing through an inner
 * SQLiteOpenHelper. The "purchased" table holds one row per consumed purchase, and
 * "purchasedHistory" receives a row for each recorded step, whether a start, an error, a success
 * or a state change. Both tables share one column set, so insert writes the same values to both in
 * a single transaction, insertHistory writes history only, and updateBillingState changes a
 * purchased row and appends a copy of it to history. The query methods return cursors over
 * BILLING_COLUMNS that the caller has to close.
 */
package jp.weltedex.n48a177.billingv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;

public class BillingDatabase {

	public static final String BILLING_ID_COL = "_id";
	public static final String BILLING_UUID_COL = "uuid";    // ユーザーのuuid
	public static final String BILLING_ITEM_TYPE_COL = "item_type";    // 購入アイテムの種別
	public static final String BILLING_ORDER_ID_COL = "order_id";    //オーダーID
	public static final String BILLING_PACKAGE_NAME_COL = "package_name";    //パッケージ名
	public static final String BILLING_PRODUCT_ID_COL = "product_id";    //アイテム名
	public static final String BILLING_PURCHASE_TIME_COL = "purchase_time";    //購入時間
	public static final String BILLING_PURCHASE_STATE_COL = "purchase_state";    //購入状態
	public static final String BILLING_DEVELOPER_PAYLOAD_COL = "developer_payload";    //購入アプリ固有の情報
	public static final String BILLING_PURCHASE_TOKEN_COL = "purchase_token"; // 購入トークン
	public static final String BILLING_ORIGINAL_JSON_COL = "original_json";     // 元JSONデータ
	public static final String BILLING_SIGNATURE_COL = "signature";    //署名
	public static final String BILLING_IAB_RESULT_RESPONSE_COL = "iab_result_response"; //iabレスポンス
	public static final String BILLING_BILLING_STATE_COL = "billing_state";    //billingState 0:BILLING_START 10:BILLING_OK 20:PLATINUM_OK  -1:BILLING_NG
	public static final String BILLING_IAB_RESULT_MESSAGE_COL = "iab_result_message";    //iabレスポンスメッセージ
	public static final String BILLING_BILLING_MESSAGE_COL = "billing_message";    //ビリングメッセージ
	public static final String BILLING_BILLING_VERSION_COL = "billing_version";    //バージョン
	public static final String BILLING_CREATED_COL = "created";    //作成日
	public static final String BILLING_UPDATED_COL = "updated";    //修正日時

	/**
	 * Written to billing_state: START when a purchase is launched, OK after consumption, NG on any
	 * recorded error.
	 */
	public static final int BILLING_STATE_BILLING_START = 0;    //ビリングプロセス開始
	public static final int BILLING_STATE_BILLING_OK = 10;       //ビリングプロセス完了
	public static final int BILLING_STATE_PLATINUM_OK = 20;      //プラチナの付与完了
	public static final int BILLING_STATE_BILLING_NG = -1;      //ビリングエラー

	// データベース名
	public static final String DATABASE_NAME = "billing.db";
	// データベースのバージョン
	public static final int DATABASE_VERSION = 1;

	//共通化 カラム
	public static final String[] BILLING_COLUMNS = {BILLING_ID_COL, BILLING_UUID_COL, BILLING_ITEM_TYPE_COL,
													BILLING_ORDER_ID_COL, BILLING_PACKAGE_NAME_COL, BILLING_PRODUCT_ID_COL,
													BILLING_PURCHASE_TIME_COL, BILLING_PURCHASE_STATE_COL, BILLING_DEVELOPER_PAYLOAD_COL,
													BILLING_PURCHASE_TOKEN_COL, BILLING_ORIGINAL_JSON_COL, BILLING_SIGNATURE_COL,
													BILLING_IAB_RESULT_RESPONSE_COL, BILLING_BILLING_STATE_COL, BILLING_IAB_RESULT_MESSAGE_COL,
													BILLING_BILLING_MESSAGE_COL, BILLING_BILLING_VERSION_COL, BILLING_CREATED_COL,
													BILLING_UPDATED_COL};

	//購入情報
	public static final String BILLING_TABLE_NAME = "purchased";
	// 購入履歴
	public static final String BILLING_HISTORY_TABLE_NAME = "purchasedHistory";
	/**
	 * Only referenced by onUpgrade's drop statements; createTables does not create a table by this
	 * name.
	 */
	public static final String REPORT_HISTORY_TABLE_NAME = "sentReportHistory";

	/**
	 * Opened once in the constructor and kept for the object's life; close() closes it through the
	 * helper.
	 */
	private SQLiteDatabase mDb;
	// SQLiteOpenHelper を継承した DatabaseHelper
	private DatabaseHelper mDatabaseHelper;

	public static final String TAG = "BillingDatabase";

	// SQLiteOpenHelper を継承した、データベースの作成/アップグレードを行うためのヘルパークラス
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * コンストラクタ
		 */
		public DatabaseHelper(final Context context) {
			// A null factory selects the default cursor factory; DATABASE_VERSION decides whether
			// onCreate or onUpgrade runs when the file is opened.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * データベースが作成される際に呼び出されます
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			createTables(db);
		}

		/**
		 * データベースをアップグレードする必要がある場合に呼び出されます。
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
							  final int newVersion) {

			// Drops all three tables and recreates the two billing tables, discarding every stored
			// row.
			if (newVersion != DATABASE_VERSION) {
				db.execSQL("DROP TABLE IF EXISTS " + BILLING_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + BILLING_HISTORY_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + REPORT_HISTORY_TABLE_NAME);
				createTables(db);
			}

		}

		/**
		 * Both tables get identical columns, so one ContentValues fits either of them. Because _id
		 * is INTEGER PRIMARY KEY it is the rowid, which insertOrThrow returns. Timestamps are
		 * stored as TEXT.
		 */
		private void createTables(final SQLiteDatabase db) {

			db.execSQL("CREATE TABLE " + BILLING_TABLE_NAME + "("
							   + BILLING_ID_COL + " INTEGER PRIMARY KEY" + ", "
							   + BILLING_UUID_COL + " TEXT" + ", "
							   + BILLING_ITEM_TYPE_COL + " TEXT" + ", "
							   + BILLING_ORDER_ID_COL + " TEXT" + ", "
							   + BILLING_PACKAGE_NAME_COL + " TEXT" + ", "
							   + BILLING_PRODUCT_ID_COL + " TEXT" + ", "
							   + BILLING_PURCHASE_TIME_COL + " INTEGER" + ", "
							   + BILLING_PURCHASE_STATE_COL + " INTEGER" + ", "
							   + BILLING_DEVELOPER_PAYLOAD_COL + " TEXT" + ", "
							   + BILLING_PURCHASE_TOKEN_COL + " TEXT" + ", "
							   + BILLING_ORIGINAL_JSON_COL + " TEXT" + ", "
							   + BILLING_SIGNATURE_COL + " TEXT" + ", "
							   + BILLING_IAB_RESULT_RESPONSE_COL + " INTEGER" + ", "
							   + BILLING_BILLING_STATE_COL + " INTEGER" + ", "
							   + BILLING_IAB_RESULT_MESSAGE_COL + " TEXT" + ", "
							   + BILLING_BILLING_MESSAGE_COL + " TEXT" + ", "
							   + BILLING_BILLING_VERSION_COL + " INTEGER" + ", "
							   + BILLING_CREATED_COL + " TEXT" + ", "
							   + BILLING_UPDATED_COL + " TEXT" + ")");

			db.execSQL("CREATE TABLE "
							   + BILLING_HISTORY_TABLE_NAME
							   + "("
							   + BILLING_ID_COL
							   + " INTEGER PRIMARY KEY"
							   + ", "
							   + BILLING_UUID_COL + " TEXT" + ", "
							   + BILLING_ITEM_TYPE_COL + " TEXT" + ", "
							   + BILLING_ORDER_ID_COL
							   + " TEXT" + ", "
							   + BILLING_PACKAGE_NAME_COL
							   + " TEXT" + ", "
							   + BILLING_PRODUCT_ID_COL
							   + " TEXT" + ", "
							   + BILLING_PURCHASE_TIME_COL
							   + " INTEGER" + ", "
							   + BILLING_PURCHASE_STATE_COL
							   + " INTEGER" + ", "
							   + BILLING_DEVELOPER_PAYLOAD_COL
							   + " TEXT" + ", "
							   + BILLING_PURCHASE_TOKEN_COL
							   + " TEXT" + ", "
							   + BILLING_ORIGINAL_JSON_COL + " TEXT" + ", "
							   + BILLING_SIGNATURE_COL + " TEXT" + ", "
							   + BILLING_IAB_RESULT_RESPONSE_COL
							   + " INTEGER" + ", "
							   + BILLING_BILLING_STATE_COL + " INTEGER"
							   + ", "
							   + BILLING_IAB_RESULT_MESSAGE_COL
							   + " TEXT" + ", "
							   + BILLING_BILLING_MESSAGE_COL
							   + " TEXT" + ", "
							   + BILLING_BILLING_VERSION_COL
							   + " INTEGER" + ", "
							   + BILLING_CREATED_COL + " TEXT" + ", "
							   + BILLING_UPDATED_COL + " TEXT" + ")");
		}

	}

	/**
	 * @param context
	 */
	public BillingDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opens the file on the calling thread and runs onCreate or onUpgrade first if the file is
		// new or has an older version.
		mDb = mDatabaseHelper.getWritableDatabase();
	}


	public void close() {
		mDatabaseHelper.close();
	}


	/**
	 * 購入情報を購入テーブルと履歴テーブルに追加し、購入テーブルの行IDを返却する。
	 */
	public long insert(String uuid,Purchase p, IabResult iabResult, int billingState, String billingMsg) {

		Date date = new Date();
		// Formatted in the device's default locale and time zone, so the created and updated text
		// differs between devices.
		String formatedDate = DateFormat.getDateTimeInstance().format(date);

		ContentValues values = new ContentValues();
		values.put(BILLING_UUID_COL,uuid);
		// p and iabResult are dereferenced without null checks, unlike insertHistory, so both must
		// be non-null.
		values.put(BILLING_ITEM_TYPE_COL,p.getItemType());
		values.put(BILLING_ORDER_ID_COL, p.getOrderId());
		values.put(BILLING_PACKAGE_NAME_COL,p.getPackageName());
		values.put(BILLING_PRODUCT_ID_COL,p.getSku());
		values.put(BILLING_PURCHASE_TIME_COL,p.getPurchaseTime());
		values.put(BILLING_PURCHASE_STATE_COL,p.getPurchaseState());
		values.put(BILLING_DEVELOPER_PAYLOAD_COL,p.getDeveloperPayload());
		values.put(BILLING_PURCHASE_TOKEN_COL,p.getToken());
		values.put(BILLING_ORIGINAL_JSON_COL,p.getOriginalJson());
		values.put(BILLING_SIGNATURE_COL, p.getSignature());
		values.put(BILLING_IAB_RESULT_RESPONSE_COL, iabResult.getResponse());
		values.put(BILLING_IAB_RESULT_MESSAGE_COL, iabResult.getMessage());
		values.put(BILLING_BILLING_STATE_COL,billingState);
		values.put(BILLING_BILLING_MESSAGE_COL,billingMsg);
		// billing_version is always written as 3, here and in the other two write methods.
		values.put(BILLING_BILLING_VERSION_COL,3);
		values.put(BILLING_CREATED_COL,formatedDate);
		values.put(BILLING_UPDATED_COL,formatedDate);

        /* トランザクション開始 */
		mDb.beginTransaction();
		try {
			long _id = mDb.insertOrThrow(BILLING_TABLE_NAME, null, values);
            /* insert  履歴用も担保する*/
			mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
            /* コミット */
			mDb.setTransactionSuccessful();
			return _id;

		} finally {
			// endTransaction is reached whether the inserts succeed or throw; the transaction
			// commits only if setTransactionSuccessful was reached.
			if (mDb.inTransaction()) {
				mDb.endTransaction();

			}
		}
	}

	/**
	 * 履歴テーブルにのみ行を追加し、その行IDを返却する。
	 */
	public long insertHistory(String uuid,Purchase p,IabResult iabResult, int billingState,String billingMsg,String payLoad) {

		Date date = new Date();
		String formatedDate = DateFormat.getDateTimeInstance().format(date);

		ContentValues values = new ContentValues();
		values.put(BILLING_UUID_COL,uuid);

		// With no purchase, only a non-empty payload is kept. A start row from execBilling holds
		// uuid, developer_payload, state 0, message "execBilling" and the timestamps, with every
		// other column NULL.
		if(p != null){
			values.put(BILLING_ITEM_TYPE_COL,p.getItemType());
			values.put(BILLING_ORDER_ID_COL, p.getOrderId());
			values.put(BILLING_PACKAGE_NAME_COL,p.getPackageName());
			values.put(BILLING_PRODUCT_ID_COL,p.getSku());
			values.put(BILLING_PURCHASE_TIME_COL,p.getPurchaseTime());
			values.put(BILLING_PURCHASE_STATE_COL,p.getPurchaseState());
			values.put(BILLING_DEVELOPER_PAYLOAD_COL,p.getDeveloperPayload());
			values.put(BILLING_PURCHASE_TOKEN_COL,p.getToken());
			values.put(BILLING_ORIGINAL_JSON_COL,p.getOriginalJson());
			values.put(BILLING_SIGNATURE_COL, p.getSignature());
		}else{
			if(!TextUtils.isEmpty(payLoad)){
				values.put(BILLING_DEVELOPER_PAYLOAD_COL,payLoad);
			}
		}

		// A null result leaves the response and message columns NULL, as on a purchase-start row.
		if(iabResult != null){
			values.put(BILLING_IAB_RESULT_RESPONSE_COL, iabResult.getResponse());
			values.put(BILLING_IAB_RESULT_MESSAGE_COL, iabResult.getMessage());
		}

		values.put(BILLING_BILLING_STATE_COL,billingState);
		values.put(BILLING_BILLING_MESSAGE_COL,billingMsg);
		values.put(BILLING_BILLING_VERSION_COL,3);
		values.put(BILLING_CREATED_COL,formatedDate);
		values.put(BILLING_UPDATED_COL,formatedDate);

		// Runs outside any transaction and throws SQLException if the row cannot be inserted.
		long _id = mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);

		return _id;
	}


	/**
	 * 購入テーブルの指定行のbillingStateを更新し、履歴テーブルに記録する。
	 *
	 * @param _id
	 * @param billingState
	 */
	public synchronized void updateBillingState(long _id, int billingState,String billingMsg) {

		// The purchased row is read by _id so its purchase fields can be copied into history. If
		// no row has that _id, moveToNext leaves the cursor past the end and the first getString
		// call throws. The IAB response and message columns are not copied, so they stay NULL in
		// the new history row.
		Date date = new Date();
		String formatedDate = DateFormat.getDateTimeInstance().format(date);

		Cursor c = queryByPK(BILLING_TABLE_NAME, _id);
		c.moveToNext();

		/* 決済情報を更新 */
		ContentValues values = new ContentValues();
		values.put(BILLING_BILLING_STATE_COL, billingState);
		values.put(BILLING_BILLING_MESSAGE_COL,billingMsg);
		values.put(BILLING_UPDATED_COL,formatedDate);

		ContentValues valuesHistory = new ContentValues();

        /* historyに決済情報を挿入 */
		valuesHistory.put(BILLING_UUID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_UUID_COL)));
		valuesHistory.put(BILLING_ITEM_TYPE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ITEM_TYPE_COL)));
		valuesHistory.put(BILLING_ORDER_ID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ORDER_ID_COL)));
		valuesHistory.put(BILLING_PACKAGE_NAME_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PACKAGE_NAME_COL)));
		valuesHistory.put(BILLING_PRODUCT_ID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PRODUCT_ID_COL)));
		// Read as strings although the column is INTEGER; SQLite's column affinity converts
		// numeric text back to an integer when it is stored.
		valuesHistory.put(BILLING_PURCHASE_TIME_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_TIME_COL)));
		valuesHistory.put(BILLING_PURCHASE_STATE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_STATE_COL)));
		valuesHistory.put(BILLING_DEVELOPER_PAYLOAD_COL, c.getString(c.getColumnIndexOrThrow(BILLING_DEVELOPER_PAYLOAD_COL)));
		valuesHistory.put(BILLING_PURCHASE_TOKEN_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_TOKEN_COL)));
		valuesHistory.put(BILLING_ORIGINAL_JSON_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ORIGINAL_JSON_COL)));
		valuesHistory.put(BILLING_SIGNATURE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_SIGNATURE_COL)));
		valuesHistory.put(BILLING_BILLING_STATE_COL, billingState);
		valuesHistory.put(BILLING_BILLING_MESSAGE_COL, billingMsg);
		valuesHistory.put(BILLING_BILLING_VERSION_COL,3);
		valuesHistory.put(BILLING_CREATED_COL, formatedDate);    //作成日時
		valuesHistory.put(BILLING_UPDATED_COL, formatedDate);

        /* トランザクション開始 */
		mDb.beginTransaction();
		// The update and the history insert commit together; an update that matches no rows does
		// not throw, so the history row is still added.
		try {
            /* update */
			mDb.update(BILLING_TABLE_NAME, values,BILLING_ID_COL + " = ?",new String[] { String.valueOf(_id)});
            /* insert */
			mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, valuesHistory);
            /* コミット */
			mDb.setTransactionSuccessful();

		} finally {

			mDb.endTransaction();

		}

	}

	/**
	 * 主キーで選択されたテーブルの情報を取得する。
	 *
	 * @param tableName
	 * @param pk
	 * @return Cursor
	 */
	public Cursor queryByPK(String tableName, long pk) {
		// _id is the primary key, so the cursor has at most one row; the id is bound as a string
		// argument.
		return mDb.query(tableName, BILLING_COLUMNS,BILLING_ID_COL + " = ?", new String[]{ String.valueOf(pk)},null, null, null);
	}

	/**
	 * テーブルの全ての情報を取得する。
	 *
	 * @param tableName
	 * @return Cursor
	 */
	public Cursor queryAll(String tableName) {
		return mDb.query(tableName, BILLING_COLUMNS, null, null, null, null, null);
	}

	/**
	 * 決済特定のレコードを取得する
	 *
	 * @param billingState 決済状況コード
	 * @return Cursor 対象のレコードが格納される
	 */
	public Cursor queryBybillingState(String tableName, int billingState) {

		// For example, queryBybillingState(BILLING_TABLE_NAME, BILLING_STATE_BILLING_OK) returns
		// every purchased row whose billing_state is 10.
		return mDb.query(tableName,BILLING_COLUMNS,BILLING_BILLING_STATE_COL + " = ?",
								 new String[] { String.valueOf(billingState) }, null, null, null);
	}

	public void deleteAll(String tableName) {
		// A null where clause deletes every row but keeps the table.
		mDb.delete(tableName, null, null);
	}

	public void vacuum() {
		// VACUUM rebuilds the database file to reclaim free pages, and SQLite rejects it inside an
		// open transaction.
		mDb.execSQL("vacuum;");
	}


}
