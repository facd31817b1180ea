/*
 * Carries an org.json JSONObject as its JSON text, encoded like any nested string.
 */
package mozilla.appservices.remotesettings

import org.json.JSONObject
import java.nio.ByteBuffer

public object FfiConverterTypeRsJsonObject : FfiConverterRustBuffer<JSONObject> {
    override fun read(buf: ByteBuffer): JSONObject = JSONObject(FfiConverterString.read(buf))

    override fun allocationSize(value: JSONObject): ULong = FfiConverterString.allocationSize(value.toString())

    override fun write(value: JSONObject, buf: ByteBuffer) = FfiConverterString.write(value.toString(), buf)
}
