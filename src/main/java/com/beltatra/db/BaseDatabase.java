/*
 * Base for per-owner SQLCipher databases. The constructor derives a file name and a password from
 * the owner, the owner id and the database name. The subclass's onCreate or onUpgrade then runs
 * when openWritable or openReadable first opens that file with the password. The name has to be
 * computed inside the super(...) call, before instance fields exist, so resolveDbName parks the
 * password in the static pendingNames map and the constructor takes it back out under the same
 * hashed key. The read/write lock methods are for callers to use; the open methods do not take
 * those locks.
 */
package com.beltatra.db;

import android.content.Context;

import com.beltatra.utils.HashUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class BaseDatabase extends SQLiteOpenHelper {

    /**
     * Passes the password from resolveDbName to the constructor of the same object, keyed by
     * hashedName; the constructor removes the entry as soon as it reads it.
     */
    private static Map<String, String> pendingNames = new HashMap<String, String>();
    private String password = "";

    /**
     * 读写锁
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    private final Lock readLock = rwLock.readLock();

    private final Lock writeLock = rwLock.writeLock();

    private AtomicInteger refCount = new AtomicInteger(0);

    public String owner;
    public long ownerId;

    private String getOwner(){
        return this.owner;
    }

    private long getOwnerId(){
        return this.ownerId;
    }

    public BaseDatabase(Context app, String owner,long ownerId,String DATABASE_NAME,int DATABASE_VERSION) {
        super(app,resolveDbName(app,owner,ownerId,DATABASE_NAME),null,DATABASE_VERSION);

        this.owner = owner;
        this.ownerId = ownerId;

        String hashed = hashedName(owner,ownerId,DATABASE_NAME);
        this.password = pendingNames.remove(hashed);
    }

    private static String hashedName(String owner, long ownerId,String DATABASE_NAME){
        return HashUtils.md5String(owner.toLowerCase()+"_"+ownerId+"_"+DATABASE_NAME);
    }

    /**
     * Example: owner "Admin", ownerId 42, name "kvs.db". If a file named
     * md5String("admin")_md5String("42")_kvs.db exists, that name is kept. Otherwise the file is
     * md5String("admin_42_kvs.db") and the password is "42". The owner is lowercased first, so
     * owners that differ only in case map to the same file.
     */
    private static String resolveDbName(Context app,String owner, long ownerId,String DATABASE_NAME){

        String dbName = HashUtils.md5String(owner.toLowerCase()) + "_" + HashUtils.md5String(ownerId+"") + "_" + DATABASE_NAME;

        String aliasDbName = hashedName(owner,ownerId,DATABASE_NAME);

        // an existing file in the old naming scheme keeps its name and an empty password
        File file = app.getDatabasePath(dbName);
        if(file.exists()){
            pendingNames.put(aliasDbName,"");
        }else{
            String dbName1 = HashUtils.md5String(owner.toLowerCase()+"_"+ownerId+"_"+DATABASE_NAME);
            dbName = dbName1;
            pendingNames.put(aliasDbName,ownerId+"");
        }

        return dbName;
    }

    /**
     * Opens with the password taken from pendingNames. On the first open, the subclass's onCreate
     * or onUpgrade creates or migrates the schema.
     */
    public final synchronized SQLiteDatabase openWritable() {
        SQLiteDatabase db = super.getWritableDatabase(password);

        return db;
    }

    /**
     * 打开数据库
     */
    public final synchronized SQLiteDatabase openReadable() {
            SQLiteDatabase db = super.getReadableDatabase(password);

            return db;
    }

    /**
     * Each lockRead must be paired with unlockRead, and each lockWrite with unlockWrite, on the
     * same thread, as ReentrantReadWriteLock requires.
     */
    public final void lockRead() {
        readLock.lock();
    }

    public final void unlockRead() {
        readLock.unlock();
    }

    public final void lockWrite() {
        writeLock.lock();
    }

    public final void unlockWrite() {
        writeLock.unlock();
    }

}
