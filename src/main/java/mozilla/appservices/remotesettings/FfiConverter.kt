/*
 * Moves a Kotlin type across the FFI. lift and lower convert a value passed on its own; read,
 * write and allocationSize handle the same value nested inside a RustBuffer. Types that cross as a
 * whole RustBuffer implement FfiConverterRustBuffer, which lifts and lowers through read and write.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)

    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        val buf = rbuf.asByteBuffer(rbuf.capacity)
        write(value, buf)
        return RustBuffer(rbuf.capacity, buf.position().toLong(), rbuf.data)
    }

    // Frees the RustBuffer it read, whether or not reading succeeded.
    fun liftFromRustBuffer(rbuf: RustBuffer): KotlinType {
        try {
            val buf = rbuf.asByteBuffer()
            val value = read(buf)
            check(!buf.hasRemaining()) { "${buf.remaining()} bytes left over after lifting a RustBuffer" }
            return value
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer> {
    override fun lift(value: RustBuffer) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
