/*
 * Full-width dialog with one button that checks location permissions, then either posts a Counter
 * on the EventBus or asks the host activity to request them. The result of any request goes to the
 * activity under request code 101 or 104, not to this dialog. The dialog dismisses itself right
 * after the click. Cancelling it posts a Counter whose value depends on isCancelledByUser.
 */
package com.bradania.bh.weather.ui.main.currentweather

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat.checkSelfPermission
import androidx.fragment.app.DialogFragment
import app.weather.Counter
import com.bradania.bh.weather.R
import org.greenrobot.eventbus.EventBus

class LocationPermissionDialogFragment : DialogFragment() {

    companion object Factory { }

    private var isCancelledByUser = false

    override fun onStart() {
        super.onStart()
        // This is done in onStart, when the dialog and its window exist. The width fills the
        // screen and the height wraps the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        EventBus.getDefault().post(Counter(
            if (isCancelledByUser) 1
            else 0
        ))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_location_permission_dialog, container, false)
        view.findViewById<Button>(R.id.locationPermissionDialog_button_request)
            .setOnClickListener{
                onRequestPermissionClicked(it)
            }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The branch depends on the platform version. On Android 10 (Q), background access is
     * requested together with coarse and fine access. From Android 11 (R), background access is
     * requested only once both foreground permissions are held; otherwise just the foreground pair
     * is requested. Below Android 10 there is no separate background permission, so only coarse
     * and fine are checked.
     */
    private fun onRequestPermissionClicked(view: View) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            if (checkSelfPermission(requireActivity(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(requireActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(requireActivity(), ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // permissions already granted
                EventBus.getDefault().post(Counter(2))
            } else {
                // permission not (yet) granted
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION),
                    101,
                )
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Here, holding both foreground permissions leads to a request for background access
            // under code 104, instead of posting Counter(2) as the other branches do.
            if (checkSelfPermission(requireActivity(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(requireActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // permissions already granted
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(ACCESS_BACKGROUND_LOCATION),
                    104)
            } else {
                // permission not (yet) granted
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION),
                    101,
                )
            }
        } else {
            // before Android 10
            if (checkSelfPermission(requireActivity(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(requireActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // permissions already granted
                EventBus.getDefault().post(Counter(2))
            } else {
                // permission not (yet) granted
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION),
                    101,
                )
            }
        }

        // This runs on every branch, so the dialog closes before any permission prompt is
        // answered.
        dismiss()
    }
}
