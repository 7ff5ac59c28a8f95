/*
 * Renames a file within its own folder and deletes the plain files of a directory, both working
 * directly on java.io.File.
 */
package com.zalvoto.zqfaeandroid.util

import java.io.File

class FileUtil {

    companion object {

        fun modifyFileName(oldFilePathName: String, newFileName: String): Boolean {
            val file = File(oldFilePathName)
            if (file.exists()) {
                // The new name is joined to the old parent directory, so the file keeps its
                // folder; renameTo reports failure as false.
                return file.renameTo(File(file.parent + File.separator + newFileName))
            }
            return false
        }

        // 删除目录下的所有文件（不包括子目录）
        fun deleteFolder(dir: String) {
            try {
                // A missing or unreadable directory makes listFiles return null, which is thrown
                // and then only printed.
                val files = File(dir).listFiles() ?: throw NullPointerException()
                val filterList = files.filterNot { it.isDirectory }
                for (item in filterList) {
                    item.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

}
