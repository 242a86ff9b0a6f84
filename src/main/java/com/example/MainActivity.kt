/*
 * Hosts the Compose UI. It gets the note view model, turns its theme-mode string into a dark or
 * light choice, and tracks microphone permission. It then passes the view model, that permission
 * flag and a callback that asks for the permission to AudioPenApp. The activity also keeps the
 * view model it captured during composition, so onResume can act on the user and VIP state without
 * composing anything.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.AudioPenApp
import com.example.ui.NoteViewModel
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {

    /**
     * Assigned inside setContent during composition; while it is still null, onResume skips the
     * VIP refresh.
     */
    private var viewModelInstance: NoteViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            val vm: NoteViewModel = viewModel()
            viewModelInstance = vm
            val themeMode by vm.themeMode.collectAsStateWithLifecycle()

            // Only the exact strings "dark" and "light" force a theme; any other value, including
            // null or an unknown mode, falls through to the system setting.
            val isDarkTheme = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme() // 跟随系统
            }

            MyApplicationTheme(
                useDarkTheme = isDarkTheme,
                dynamicColor = false
            ) {
                // Checked once when first composed; after that, the flag changes only through the
                // launcher result below.
                var hasPermission by remember {
                    mutableStateOf(
                        ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    )
                }

                val permissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission()
                ) { isGranted ->
                    hasPermission = isGranted
                }

                // Keyed on the launcher so that AudioPenApp gets the same lambda instance across
                // recompositions instead of a new one each time.
                val requestPermission = remember(permissionLauncher) {
                    {
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }

                AudioPenApp(
                    viewModel = vm,
                    requestPermission = requestPermission,
                    hasPermission = hasPermission
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 每次回到 App 静默刷新一次 VIP 状态
        val vm = viewModelInstance
        // All three conditions must hold: a view model has been captured, a user is signed in, and
        // that user is not yet VIP. The empty callbacks mean nothing here reacts to success or
        // failure.
        if (vm != null && vm.currentUser.value != null && !vm.isVipUser.value) {
            vm.executeRefreshVipStatus(onSuccess = {}, onError = {})
        }
    }
}
