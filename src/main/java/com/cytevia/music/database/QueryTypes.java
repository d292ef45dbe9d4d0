/*
 * Chooses which music column MusicDao.queryMusic filters on; MUSIC means no filter.
 */
package com.cytevia.music.database;

/**
 * MusicManager对象所使用的类型
 */
public final class QueryTypes {
    /**
     * 查询数据的类型
     */
    public enum Scope {
        MUSIC, ARTIST, ALBUM, FOLDER, FAVOURITE
    }
}
