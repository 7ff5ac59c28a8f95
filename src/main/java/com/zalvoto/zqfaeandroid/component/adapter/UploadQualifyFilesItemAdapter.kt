/*
 * Shows picked local files as thumbnail tiles with delete buttons. The JsonArray of {filePathName}
 * objects is the one list that addFile, delete taps, getFiles and removeAllFiles change or read.
 * Each bind decodes the file at its path, scales it to a tenth, and reports the item count to the
 * application instance; empty or missing paths are skipped. A delete removes the row at its bound
 * position, animates the removal, then rebinds everything after a 0.46 delay.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.scaleBitmap

import java.io.File

class UploadQualifyFilesItemAdapter(val context: Context, var data: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view = inflater.inflate(R.layout.upload_qualify_show_file_item, parent, false)
    return ShowFileItemViewHolder(view)
  }

  override fun getItemCount(): Int {
    return data.size()
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val obj = data[position].asJsonObject
    if (holder is ShowFileItemViewHolder) {
      // A missing key gives an empty path, so nothing is decoded for that row.
      val path = obj["filePathName"]?.asString ?: ""
      if (path.isNotEmpty()) {
        val file = File(path)
        if (file.exists()) {
          holder.ivFile.setImageBitmap(BitmapFactory.decodeFile(file.toString()).scaleBitmap(0.1f))
          // Reports data.size(), not the number of files actually decoded.
          AppApplication.getInstance().setPicCount(data.size())
        }
      }

      holder.itvDelete.setOnClickListener {
        if (CommonUtil.isFastDoubleClick()) return@setOnClickListener

        // position was captured at bind time; the delayed full rebind gives every remaining
        // listener its row's current index.
        data.remove(position)
        notifyItemRemoved(position)
        // Rebind all items once the removal animation is over
        CommonUtil.delay(0.46f) { notifyDataSetChanged() }
      }
    }
  }

  inner class ShowFileItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val ivFile: ImageView = itemView.findViewById(R.id.ivFile)
    val itvDelete: IconTextView = itemView.findViewById(R.id.itvDelete)
  }

  fun addFile(filePathName: String) {
    val obj = JsonObject()
    obj.addProperty("filePathName", filePathName)
    // Appends at the end and rebinds every row instead of notifying a single insertion.
    data.add(obj)
    notifyDataSetChanged()
  }

  fun getFiles(): List<File> {
    val files = ArrayList<File>()
    // Entries with a missing or empty filePathName are skipped, so the result can be shorter than
    // getItemCount().
    for (element in data.asJsonArray.toList()) {
      val obj = element.asJsonObject
      val path = obj["filePathName"]?.asString ?: ""
      if (path.isNotEmpty())  files.add(File(path))
    }

    return files
  }

  fun removeAllFiles() {
    // Empties the array now held in data in place, so any other reference to that same array sees
    // it empty too.
    data.asJsonArray.removeAll { true }
    notifyDataSetChanged()
  }
}
