/*
 * Adds nothing to the library's CaptureActivity and only provides a separate activity class.
 */
package app.galnetor

import com.journeyapps.barcodescanner.CaptureActivity

class VaultQrCaptureActivity : CaptureActivity()
