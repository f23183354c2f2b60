package com.torvotra.instantprint.data.local

import android.database.sqlite.SQLiteDatabase

/**
 * 创建分片上传进度表 multipart_state。
 *
 * 记录每张图的分片清单（part_urls_json）与已完成分片（completed_parts_json），
 * completed=1 表示该文件的分片上传已完成。
 */
internal fun createMultipartStateTable(db: SQLiteDatabase) {
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS multipart_state (
          album_id INTEGER NOT NULL,
          file_key TEXT NOT NULL,
          object_key TEXT NOT NULL DEFAULT '',
          filename TEXT NOT NULL DEFAULT '',
          public_url TEXT NOT NULL DEFAULT '',
          content_type TEXT NOT NULL DEFAULT 'image/jpeg',
          upload_id TEXT NOT NULL DEFAULT '',
          part_size INTEGER NOT NULL DEFAULT 0,
          part_count INTEGER NOT NULL DEFAULT 0,
          part_urls_json TEXT NOT NULL DEFAULT '[]',
          completed_parts_json TEXT NOT NULL DEFAULT '[]',
          source_filename TEXT NOT NULL DEFAULT '',
          source_size INTEGER NOT NULL DEFAULT 0,
          completed INTEGER NOT NULL DEFAULT 0,
          create_time INTEGER NOT NULL DEFAULT 0,
          update_time INTEGER NOT NULL DEFAULT 0,
          PRIMARY KEY(album_id, file_key)
        )
        """.trimIndent()
    )
}
