package app.journal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.model.CheckStats
import app.model.ConnectionSnapshot
import app.model.NetworkEvent
import app.model.TransportType
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/** The journal of checks and network events; snapshots and stats are stored serialized. */
class Journal(context: Context) : SQLiteOpenHelper(context, "journal.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, kind TEXT NOT NULL, " +
                "value TEXT NOT NULL, label TEXT, network_key TEXT NOT NULL, connection BLOB, stats BLOB)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Stores a CHECK event, after a TRANSPORT event when the transport differs from the last one journaled. */
    fun recordCheck(timestamp: Long, stats: CheckStats) {
        val connection = stats.connection
        val transport = (connection?.transport ?: TransportType.NONE).name
        val db = writableDatabase
        db.beginTransaction()
        try {
            val last = db.rawQuery("SELECT value FROM events WHERE kind = ? ORDER BY id DESC LIMIT 1", arrayOf(NetworkEvent.Kind.TRANSPORT.name))
                .use { if (it.moveToFirst()) it.getString(0) else null }
            if (last != transport) insert(db, timestamp, NetworkEvent.Kind.TRANSPORT, transport, connection, null)
            insert(db, timestamp, NetworkEvent.Kind.CHECK, stats.mode.name, connection, stats)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun insert(db: SQLiteDatabase, timestamp: Long, kind: NetworkEvent.Kind, value: String, connection: ConnectionSnapshot?, stats: CheckStats?) {
        db.insertOrThrow("events", null, ContentValues().apply {
            put("timestamp", timestamp)
            put("kind", kind.name)
            put("value", value)
            put("network_key", connection?.key() ?: TransportType.NONE.name)
            put("connection", connection?.let(::toBytes))
            put("stats", stats?.let(::toBytes))
        })
    }

    /** The newest events first. */
    fun recent(limit: Int): List<NetworkEvent> = events("1 ORDER BY id DESC LIMIT ?", limit.toString())

    fun event(id: Long): NetworkEvent? = events("id = ?", id.toString()).firstOrNull()

    /** The event's own stats for a check, else those of the last check on the same network before it. */
    fun statsFor(event: NetworkEvent, networkKey: String): CheckStats? =
        if (event.kind == NetworkEvent.Kind.CHECK) stats("id = ?", event.id.toString())
        else stats(
            "kind = ? AND network_key = ? AND timestamp <= ? ORDER BY timestamp DESC, id DESC LIMIT 1",
            NetworkEvent.Kind.CHECK.name, networkKey, event.timestamp.toString()
        )

    private fun stats(where: String, vararg args: String): CheckStats? =
        readableDatabase.rawQuery("SELECT stats FROM events WHERE $where", args).use {
            if (it.moveToFirst() && !it.isNull(0)) fromBytes(it.getBlob(0)) as CheckStats else null
        }

    private fun events(where: String, vararg args: String): List<NetworkEvent> =
        readableDatabase.rawQuery("SELECT id, timestamp, kind, value, label, network_key, connection FROM events WHERE $where", args).use {
            generateSequence { if (it.moveToNext()) read(it) else null }.toList()
        }

    private fun read(cursor: Cursor) = NetworkEvent(
        cursor.getLong(0),
        cursor.getLong(1),
        NetworkEvent.Kind.valueOf(cursor.getString(2)),
        cursor.getString(3),
        cursor.getString(4),
        if (cursor.isNull(6)) null else fromBytes(cursor.getBlob(6)) as ConnectionSnapshot,
        cursor.getString(5)
    )

    private fun toBytes(value: Serializable): ByteArray =
        ByteArrayOutputStream().also { bytes -> ObjectOutputStream(bytes).use { it.writeObject(value) } }.toByteArray()

    private fun fromBytes(bytes: ByteArray): Any = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
}
