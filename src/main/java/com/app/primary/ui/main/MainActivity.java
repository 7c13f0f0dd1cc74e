/*
 * Native screen with one back button that finishes with RESULT_OK and a "response" extra of
 * "success", so whatever started it for result receives that string.
 */
package com.app.primary.ui.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zr.zhikao.R;

/**
 * 原生页面，返回时把结果带回给uni-app
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("response", "success"));
            finish();
        });
    }
}
