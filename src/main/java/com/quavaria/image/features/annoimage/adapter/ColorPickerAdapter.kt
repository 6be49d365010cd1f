/*
 * Backs a RecyclerView of colour swatches, one per int in the array, and reports swatch clicks as
 * positions through an Rx subject. Each bind paints the view with its colour and attaches a fresh
 * listener holding that position, so recycled views report their current slot; subscribers map the
 * position back to a colour themselves.
 */
package com.quavaria.image.features.annoimage.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.quavaria.image.R

import rx.Observable
import rx.subjects.PublishSubject

class ColorPickerAdapter(private val mDataset: IntArray) :
    RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder>() {

    /**
     * Wraps the subject as a plain Observable so outside code can subscribe but cannot emit.
     */
    val clickObservable: Observable<Int>
        get() = clickSubject.asObservable()

    internal val clickSubject: PublishSubject<Int> = PublishSubject.create()


    class ColorViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val colorView: View = v.findViewById(R.id.color_picker_item)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.colorView.setBackgroundColor(mDataset[position])
        holder.colorView.setOnClickListener(ColorItemClickListener(this, position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_color_picker_item, parent, false)
        return ColorViewHolder(v)

    }

    override fun getItemCount(): Int {
        return mDataset.size
    }
}
