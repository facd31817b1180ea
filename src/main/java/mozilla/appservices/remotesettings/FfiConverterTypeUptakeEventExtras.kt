/*
 * Converts UptakeEventExtras as its seven optional strings, in the order the class declares them.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeUptakeEventExtras : FfiConverterRustBuffer<UptakeEventExtras> {
    override fun read(buf: ByteBuffer): UptakeEventExtras {
        // The seven values go into the constructor by position: value, source, age, trigger,
        // timestamp, duration, errorName. All of them are optional strings, so a wrong order would
        // still decode without error but swap the fields.
        return UptakeEventExtras(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Every field is sized through the same optional-string converter, so a null field still adds
     * its share to the total.
     */
    override fun allocationSize(value: UptakeEventExtras) = (
            FfiConverterOptionalString.allocationSize(value.value) +
            FfiConverterOptionalString.allocationSize(value.source) +
            FfiConverterOptionalString.allocationSize(value.age) +
            FfiConverterOptionalString.allocationSize(value.trigger) +
            FfiConverterOptionalString.allocationSize(value.timestamp) +
            FfiConverterOptionalString.allocationSize(value.duration) +
            FfiConverterOptionalString.allocationSize(value.errorName)
    )

    /**
     * This order sets the layout. read fills the constructor by position, so the class's parameter
     * order must match it.
     */
    override fun write(value: UptakeEventExtras, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.value, buf)
        FfiConverterOptionalString.write(value.source, buf)
        FfiConverterOptionalString.write(value.age, buf)
        FfiConverterOptionalString.write(value.trigger, buf)
        FfiConverterOptionalString.write(value.timestamp, buf)
        FfiConverterOptionalString.write(value.duration, buf)
        FfiConverterOptionalString.write(value.errorName, buf)
    }
}
