package com.talrario.ui

import android.os.Bundle
import android.widget.TextView
import com.talrario.R

/**
 * The drawer's Info screen: what the app counts.
 */
class InfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.info)
        setContentView(TextView(this).apply { setText(R.string.info_text) })
    }
}
