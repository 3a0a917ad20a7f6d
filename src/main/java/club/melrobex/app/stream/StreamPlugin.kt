package club.melrobex.app.stream

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor-плагин `Stream`, регистрируется в MainActivity.
 */
@CapacitorPlugin(name = "Stream")
class StreamPlugin : Plugin()
