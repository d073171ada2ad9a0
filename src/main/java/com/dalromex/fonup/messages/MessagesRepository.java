/*
 * Stores and reads messages in the messages table and notifies registered listeners after changes.
 * add inserts a message and writes back its row id. The confirmation calls update the status by
 * confirmation id under a condition, so a status moves only forward. fetch and fetchThreads read
 * rows back as AndroidMessage. getInstance gives every screen the same listener set.
 */
package com.dalromex.fonup.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.fonup.VippieDatabase;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Messages kept in the app's own database, one conversation per login. Status of outgoing
 * messages: 0 waiting for confirmation, 1 sent, 2 delivered, -1 failed.
 */
public class MessagesRepository implements IMessagesRepository {
	/**
	 * The order matters: query reads the columns by index in this order.
	 */
	private static final String[] ALL_COLUMNS = { "id", "direction", "type", "address", "login", "body", "date", "attachment_type", "confirmation_id", "status" };
	private static MessagesRepository sInstance;

	private final SQLiteDatabase mDb;
	/**
	 * Copy-on-write lets listeners add or remove themselves while onChange iterates, from any
	 * thread.
	 */
	private final CopyOnWriteArraySet<OnMessagesChangeListener> mListeners = new CopyOnWriteArraySet<OnMessagesChangeListener>();

	public interface OnMessagesChangeListener {
		void onMessagesChanged();
	}

	/**
	 * Created on first use, and synchronized so that two threads get the same instance.
	 */
	public static synchronized MessagesRepository getInstance() {
		if (sInstance == null) {
			sInstance = new MessagesRepository();
		}
		return sInstance;
	}

	private MessagesRepository() {
		mDb = VippieDatabase.getDatabase();
	}

	public void addListener(OnMessagesChangeListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(OnMessagesChangeListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public boolean add(Message message, boolean silent) {
		ContentValues values = new ContentValues();
		values.put("direction", Integer.valueOf(message.getDirection()));
		values.put("type", Integer.valueOf(message.getType()));
		values.put("address", message.getAddress());
		values.put("login", message.getLogin());
		values.put("body", message.getBody());
		// A message without a date is stored with the current time in milliseconds.
		values.put("date", Long.valueOf((message.getDate() != null ? message.getDate() : new Date()).getTime()));
		values.put("attachment_type", Integer.valueOf(message.getAttachmentType()));
		values.put("confirmation_id", message.getConfirmationId());
		// Only an AndroidMessage can be stored; any other Message type throws ClassCastException
		// here.
		values.put("status", Integer.valueOf(((AndroidMessage) message).getStatus()));
		// insert returns -1 on failure, and that value is also written into the message's id.
		long id = mDb.insert("messages", null, values);
		Log.d("MessagesRepository: added with id " + id);
		((AndroidMessage) message).setId(id);
		// silent skips notifying the listeners.
		if (!silent) {
			onChange();
		}
		return id != -1;
	}

	@Override
	public void confirmMessageDelivered(String confTag) {
		// Delivered (2) replaces any lower status, including failed (-1) and waiting (0).
		setStatus(confTag, 2, "status < 2");
	}

	/**
	 * Only a message still waiting changes, so a delivery confirmation that came first stays.
	 */
	@Override
	public void confirmMesssageSent(String to, String confirmationId, boolean sent) {
		setStatus(confirmationId, sent ? 1 : -1, "status = 0");
	}

	/**
	 * Only outgoing rows match. Listeners are notified only when a row changed, so a repeated
	 * confirmation stays quiet.
	 */
	private void setStatus(String confirmationId, int status, String condition) {
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(status));
		// The condition comes from fixed strings in this class; the id is bound as an argument.
		int rows = mDb.update("messages", values, "direction = 1 AND confirmation_id = ? AND " + condition, new String[] { String.valueOf(confirmationId) });
		if (rows > 0) {
			onChange();
		}
	}

	@Override
	public boolean isWaitingForConfirmation(Message message) {
		// Checks the status held by the object, not the stored row.
		return message.getDirection() == 1 && ((AndroidMessage) message).getStatus() == 0;
	}

	/**
	 * The conversation with a login, oldest first.
	 */
	public Vector<Message> fetch(String login) {
		// Ordered by id, which follows insertion order.
		return query("login = ?", new String[] { String.valueOf(login) }, "id");
	}

	/**
	 * The last message of each conversation, newest first.
	 */
	public Vector<Message> fetchThreads() {
		// Keeps the row with the highest id per login, so each conversation gives exactly one row.
		return query("id IN (SELECT MAX(id) FROM messages GROUP BY login)", null, "id desc");
	}

	private Vector<Message> query(String where, String[] whereArgs, String orderBy) {
		Cursor c = mDb.query("messages", ALL_COLUMNS, where, whereArgs, null, null, orderBy);
		// Sized from the cursor's row count.
		Vector<Message> messages = new Vector<Message>(c.getCount());
		while (c.moveToNext()) {
			// The column indexes follow ALL_COLUMNS; date is stored in milliseconds.
			messages.add(new AndroidMessage(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getString(5),
					new Date(c.getLong(6)), c.getInt(7), c.getString(8), c.getInt(9)));
		}
		c.close();
		return messages;
	}

	private void onChange() {
		for (OnMessagesChangeListener l : mListeners) {
			l.onMessagesChanged();
		}
	}
}
