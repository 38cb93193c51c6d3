/*
 * Persists a profile and per-mailbox message lists in one record store, with one 3200-byte buffer
 * used for every read and write. Record 1 holds the profile and record 3 is a directory of
 * mailbox-id/record-id pairs. Each mailbox record lists entries that point at separate data
 * records, each holding one or more messages. load must run first so version is known. loadMailBox
 * then sets mailboxRecord, which the entry methods edit. Each operation opens the store, does its
 * work and closes it, and exceptions are swallowed or printed.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MailboxStore {
    String title;
    String subtitle;
    short level;
    byte kind;
    private String storeName;
    private RecordStore store;
    /**
     * Shared scratch space: a record is read into it, edited in place and written back, so a
     * record longer than 3200 bytes makes getRecord throw.
     */
    private byte[] buffer = new byte[3200];
    private int counter;
    /**
     * Layout version read from record 1; loadMailBox treats any value other than 201 as needing a
     * fresh directory.
     */
    private int version;
    private byte mark;
    private GameScreen owner;
    /**
     * Record id of the current mailbox's entry list, set by loadMailBox and rewritten by addEntry,
     * removeEntry, clearEntries and writeEntryData.
     */
    private int mailboxRecord;

    public MailboxStore(String name, GameScreen screen) {
        storeName = name;
        owner = screen;
    }

    public final boolean hasTitle() {
        return title != null;
    }

    /**
     * Finds or creates the list record for mailboxId. For a found mailbox, it passes each entry's
     * fields to GameScreen.sendRequest.
     */
    public final void loadMailBox(int mailboxId) {
        try {
            openStore();
            byte[] dummy;
            int recId;
            if (version != 201) {
                // 版本不符：创建邮箱
                try {
                    dummy = new byte[2];
                    dummy[0] = 0;
                    dummy[1] = 0;
                    // An empty list is two zero bytes, meaning a count of 0; the id returned by
                    // addRecord is what the directory then points to.
                    recId = store.addRecord(dummy, 0, 2);
                    mailboxRecord = recId;

                    // Directory layout: a short count, then 8-byte pairs of mailbox id and record
                    // id. Here it is written with a count of 1 and one pair, replacing any earlier
                    // directory.
                    GraphicsHelper.writeShortLE(buffer, 0, 1);
                    GraphicsHelper.writeIntLE(buffer, 2, mailboxId);
                    GraphicsHelper.writeIntLE(buffer, 6, recId);
                    store.setRecord(3, buffer, 0, 10);

                    version = 201;
                    counter = 100;
                    save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 读取现有邮箱列表
                try {
                    int len = store.getRecord(3, buffer, 0);
                    int count = GraphicsHelper.readShortLE(buffer, 0);
                    int off = 2;
                    int targetRec = -1;
                    // The first int of each pair is compared with mailboxId and the second is
                    // taken as its record id; the loop stops at the first match.
                    for (int i = 0; i < count; i++) {
                        recId = GraphicsHelper.readIntLE(buffer, off);
                        off += 4;
                        int mbId = GraphicsHelper.readIntLE(buffer, off);
                        off += 4;
                        if (recId == mailboxId) {
                            targetRec = mbId;
                            GraphicsHelper.printLine("<RmsOperate>loadMailBox: find mailbox " + mailboxId + " " + targetRec);
                            break;
                        }
                    }

                    // Record ids start at 1, so a positive value means a match was found.
                    if (targetRec > 0) {
                        mailboxRecord = targetRec;
                        store.getRecord(targetRec, buffer, 0);
                        off = 0;
                        int entryCount = GraphicsHelper.readShortLE(buffer, 0);
                        off += 2;
                        // Each entry is 14 bytes plus its text: an int, a short byte length, the
                        // text, two flag bytes, a short and an int record reference. A 3-character
                        // subject takes 6 text bytes, so the entry is 20 bytes in all.
                        for (int i = 0; i < entryCount; i++) {
                            int sender = GraphicsHelper.readIntLE(buffer, off);
                            off += 4;
                            short strLen = GraphicsHelper.readShortLE(buffer, off);
                            off += 2;
                            String subject = GraphicsHelper.readString(buffer, off, strLen);
                            off += strLen;
                            boolean hasAttach = buffer[off++] == 1;
                            boolean isRead = buffer[off++] == 1;
                            short icon = GraphicsHelper.readShortLE(buffer, off);
                            off += 2;
                            int recRef = GraphicsHelper.readIntLE(buffer, off);
                            off += 4;
                            GameScreen.sendRequest(sender, subject, hasAttach, icon, isRead, recRef);
                        }
                    } else {
                        // 未找到邮箱，创建新邮箱
                        dummy = new byte[2];
                        dummy[0] = 0;
                        dummy[1] = 0;
                        recId = store.addRecord(dummy, 0, 2);
                        mailboxRecord = recId;
                        count++;
                        GraphicsHelper.writeShortLE(buffer, 0, count);
                        // 写入新记录到末尾
                        GraphicsHelper.writeIntLE(buffer, len, mailboxId);
                        len += 4;
                        GraphicsHelper.writeIntLE(buffer, len, recId);
                        len += 4;
                        store.setRecord(3, buffer, 0, len);
                    }
                } catch (Exception e) {
                    GraphicsHelper.printLine(e.toString());
                }
            }
            closeStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the data record at group.storeIndex. Each message has a short byte length and text,
     * four raw attribute bytes and two bytes that count as true when equal to 1.
     */
    public final void loadRecords(Mail group) {
        int off = 0;
        int cnt = 0;
        try {
            openStore();
            store.getRecord(group.storeIndex, buffer, 0);
            off = 0;
            cnt = GraphicsHelper.readShortLE(buffer, 0);
            off += 2;
            for (int i = 0; i < cnt; i++) {
                short strLen = GraphicsHelper.readShortLE(buffer, off);
                off += 2;
                String subject = GraphicsHelper.readString(buffer, off, strLen);
                off += strLen;
                // Arguments are evaluated left to right, so the six off++ reads take consecutive
                // bytes in the order addEntry and replaceEntry write them.
                group.addMessage(subject, buffer[off++], buffer[off++], buffer[off++], buffer[off++], buffer[off++] == 1, buffer[off++] == 1);
            }
            closeStore();
        } catch (Exception e) {
            GraphicsHelper.printLine(e.toString());
        }
    }

    /**
     * Creates a data record holding one message, then appends an entry pointing at it to the
     * mailbox at mailboxRecord. Returns the new record id, or 0 if a step throws before the record
     * is added.
     */
    public final int addEntry(int sender, String from, String subject, int attr1, int attr2, int attr3, int attr4, boolean unread, boolean hasAttach) {
        int dataRecord = 0;
        try {
            openStore();
            GraphicsHelper.writeShortLE(buffer, 0, 1);
            // Text takes two bytes per character, so the length field counts bytes: "Hello" gives
            // 10.
            int len = subject.length() << 1;
            GraphicsHelper.writeShortLE(buffer, 2, len);
            GraphicsHelper.writeString(buffer, 4, subject);
            int idx = 4 + len;
            buffer[idx++] = (byte) attr1;
            buffer[idx++] = (byte) attr2;
            buffer[idx++] = (byte) attr3;
            buffer[idx++] = (byte) attr4;
            buffer[idx++] = (byte) (unread ? 1 : 0);
            buffer[idx++] = (byte) (hasAttach ? 1 : 0);
            // The data record must be added before the buffer is reused below for the mailbox
            // record.
            dataRecord = store.addRecord(buffer, 0, idx);

            int len2 = store.getRecord(mailboxRecord, buffer, 0);
            int cnt2 = GraphicsHelper.readShortLE(buffer, 0);
            cnt2++;
            GraphicsHelper.writeShortLE(buffer, 0, cnt2);
            // The entry is appended at the old length len2, after the existing entries; the count
            // at offset 0 is raised first.
            GraphicsHelper.writeIntLE(buffer, len2, sender);
            len2 += 4;
            int fromLen = from.length() << 1;
            GraphicsHelper.writeShortLE(buffer, len2, fromLen);
            len2 += 2;
            GraphicsHelper.writeString(buffer, len2, from);
            int idx2 = len2 + fromLen;
            buffer[idx2++] = (byte) (unread ? 1 : 0);
            buffer[idx2++] = (byte) (hasAttach ? 0 : 1);
            // This short slot starts as 1 and is the slot that writeEntryData overwrites later.
            GraphicsHelper.writeShortLE(buffer, idx2, 1);
            idx2 += 2;
            GraphicsHelper.writeIntLE(buffer, idx2, dataRecord);
            idx2 += 4;
            store.setRecord(mailboxRecord, buffer, 0, idx2);
            closeStore();
        } catch (Exception e) {
        }
        return dataRecord;
    }

    /**
     * Appends one more message to data record recId and raises its count. Earlier messages are
     * kept, in the layout loadRecords reads.
     */
    public final void replaceEntry(int recId, String from, int attr1, int attr2, int attr3, int attr4, boolean unread, boolean hasAttach) {
        try {
            openStore();
            int len = store.getRecord(recId, buffer, 0);
            int cnt = GraphicsHelper.readShortLE(buffer, 0);
            cnt++;
            GraphicsHelper.writeShortLE(buffer, 0, cnt);
            int fromLen = from.length() << 1;
            GraphicsHelper.writeShortLE(buffer, len, fromLen);
            len += 2;
            GraphicsHelper.writeString(buffer, len, from);
            int idx = len + fromLen;
            buffer[idx++] = (byte) attr1;
            buffer[idx++] = (byte) attr2;
            buffer[idx++] = (byte) attr3;
            buffer[idx++] = (byte) attr4;
            buffer[idx++] = (byte) (unread ? 1 : 0);
            buffer[idx++] = (byte) (hasAttach ? 1 : 0);
            store.setRecord(recId, buffer, 0, idx);
            closeStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Cuts from the mailbox record the first entry whose first int equals dataRec, then deletes
     * record refId whether or not an entry matched.
     */
    public final void removeEntry(int dataRec, int refId) {
        try {
            openStore();
            int len = store.getRecord(mailboxRecord, buffer, 0);
            GraphicsHelper.dumpBytes(buffer, len);
            int cnt = GraphicsHelper.readShortLE(buffer, 0);
            int off = 2;
            for (int i = 0; i < cnt; i++) {
                int entryStart = off;
                int sender = GraphicsHelper.readIntLE(buffer, off);
                off += 4;
                short strLen = GraphicsHelper.readShortLE(buffer, off);
                off += 2;
                off += strLen;
                // Skips both flag bytes, the short and the int, so each entry spans 14 + strLen
                // bytes.
                off += 8;
                if (sender == dataRec) {
                    // Shifts the rest of the record over the entry, and the length drops by 14 +
                    // strLen: 20 bytes for a 6-byte text.
                    System.arraycopy(buffer, off, buffer, entryStart, len - off);
                    cnt--;
                    GraphicsHelper.writeShortLE(buffer, 0, cnt);
                    store.setRecord(mailboxRecord, buffer, 0, len - 14 - strLen);
                    break;
                }
            }
            store.deleteRecord(refId);
            closeStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Deletes every data record the current mailbox points at, then rewrites the mailbox as an
     * empty list.
     */
    public final void clearEntries() {
        try {
            openStore();
            store.getRecord(mailboxRecord, buffer, 0);
            short cnt = GraphicsHelper.readShortLE(buffer, 0);
            int off = 2;
            for (int i = 0; i < cnt; i++) {
                off += 4;
                short strLen = GraphicsHelper.readShortLE(buffer, off);
                off += 2;
                off += strLen;
                // With the next three bytes, this skips both flag bytes and the short, leaving off
                // at the int record reference.
                off++;
                off += 3;
                int recRef = GraphicsHelper.readIntLE(buffer, off);
                off += 4;
                store.deleteRecord(recRef);
            }
            buffer[0] = 0;
            buffer[1] = 0;
            store.setRecord(mailboxRecord, buffer, 0, 2);
            closeStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Finds the entry whose first int equals recId, sets its second flag byte to 0 and stores data
     * in its short slot. The record is written back at its original length.
     */
    public final void writeEntryData(int recId, int data) {
        try {
            openStore();
            int len = store.getRecord(mailboxRecord, buffer, 0);
            int idx = 0;
            int cnt = GraphicsHelper.readShortLE(buffer, 0);
            idx += 2;
            for (int i = 0; i < cnt; i++) {
                int recId2 = GraphicsHelper.readIntLE(buffer, idx);
                idx += 4;
                short strLen = GraphicsHelper.readShortLE(buffer, idx);
                idx += 2;
                GraphicsHelper.readString(buffer, idx, strLen);
                idx += strLen;
                idx++;
                if (recId2 == recId) {
                    break;
                }
                // No match, so this skips the short and the int (7 bytes with the second flag
                // byte) to reach the next entry. On a match, the break leaves idx at the second
                // flag byte.
                idx += 7;
            }
            // If nothing matched, idx ends at the record's end, so these bytes lie past len and
            // setRecord stores the record unchanged.
            buffer[idx] = 0;
            GraphicsHelper.writeShortLE(buffer, idx + 1, data);
            store.setRecord(mailboxRecord, buffer, 0, len);
            closeStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 into the profile fields and returns true. If the store cannot be opened
     * without creating it, createStore builds it and the method returns false.
     */
    public final boolean load() {
        boolean hasData = false;
        try {
            if (openStore()) {
                store.getRecord(1, buffer, 0);
                int ptr2 = 0;
                // title
                short len = GraphicsHelper.readShortLE(buffer, ptr2);
                ptr2 += 2;
                if (len > 0) {
                    // A zero length leaves the field unchanged.
                    title = GraphicsHelper.readString(buffer, ptr2, len);
                }
                ptr2 += len;
                // subtitle
                len = GraphicsHelper.readShortLE(buffer, ptr2);
                ptr2 += 2;
                if (len > 0) {
                    subtitle = GraphicsHelper.readString(buffer, ptr2, len);
                }
                ptr2 += len;
                // level
                level = GraphicsHelper.readShortLE(buffer, ptr2);
                ptr2 += 2;
                // counter
                counter = GraphicsHelper.readIntLE(buffer, ptr2);
                ptr2 += 4;
                // version
                version = GraphicsHelper.readIntLE(buffer, ptr2);
                ptr2 += 4;
                // kind and mark
                kind = buffer[ptr2++];
                mark = buffer[ptr2];
                hasData = true;
            } else {
                createStore();
            }
            closeStore();
        } catch (Exception e) {
        }
        return hasData;
    }

    /**
     * Opens the store without creating it and reports whether store holds a reference afterwards.
     */
    private boolean openStore() {
        try {
            store = RecordStore.openRecordStore(storeName, false);
        } catch (Exception e) {
            // ignore
        }
        return store != null;
    }

    /**
     * Adds four records, which get ids 1 to 4 in a new store. The first is a 15-byte profile with
     * empty title and subtitle, level 0, counter 100 and version 201. Then come two empty lists
     * with a count of 0, and a 4-byte record that starts with bytes 1 and 1.
     */
    private boolean createStore() throws RecordStoreException {
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            // ignore
        }
        if (store == null) {
            return false;
        }

        // 初始化存储: 写入空标题、计数器、版本等初始记录
        buffer[0] = 0;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = 0;
        buffer[5] = 0;
        GraphicsHelper.writeIntLE(buffer, 6, 100);
        GraphicsHelper.writeIntLE(buffer, 10, 201);
        buffer[14] = 0;
        store.addRecord(buffer, 0, 15);

        buffer[0] = 0;
        buffer[1] = 0;
        store.addRecord(buffer, 0, 2);

        buffer[0] = 0;
        buffer[1] = 0;
        store.addRecord(buffer, 0, 2);

        buffer[0] = 1;
        buffer[1] = 1;
        store.addRecord(buffer, 0, 4);
        return true;
    }

    private void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rewrites record 1 in the order load reads it; a null title or subtitle is written as length
     * 0.
     */
    private synchronized void save() {
        int idx = 0;
        try {
            openStore();
            // 序列化标题
            int len = 0;
            if (title != null) {
                len = title.length() << 1;
            }
            GraphicsHelper.writeShortLE(buffer, 0, len);
            if (title != null) {
                GraphicsHelper.writeString(buffer, 2, title);
            }
            idx = len + 2;
            len = 0;
            // 序列化副标题
            if (subtitle != null) {
                len = subtitle.length() << 1;
            }
            GraphicsHelper.writeShortLE(buffer, idx, len);
            idx += 2;
            if (subtitle != null) {
                GraphicsHelper.writeString(buffer, idx, subtitle);
            }
            idx += len;
            // 序列化数值字段
            GraphicsHelper.writeShortLE(buffer, idx, (int) level);
            idx += 2;
            GraphicsHelper.writeIntLE(buffer, idx, counter);
            idx += 4;
            GraphicsHelper.writeIntLE(buffer, idx, version);
            idx += 4;
            buffer[idx++] = kind;
            buffer[idx++] = mark;
            store.setRecord(1, buffer, 0, idx);
            closeStore();
        } catch (Exception e) {
        }
    }

    /**
     * Updates the three profile fields and writes them to record 1 at once.
     */
    public final void setInfo(String title, String subtitle, int level) {
        this.title = title;
        this.subtitle = subtitle;
        this.level = (short) level;
        save();
    }

    public final void nextMark() {
        mark = mark++ > 127 ? (byte)1 : mark;
    }
}
