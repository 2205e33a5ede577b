package androidx.camera.camera2.internal.compat;

/** 创建通知渠道前的准备步骤；调用方不传参数也不取结果，这里无事可做。 */
public final class CameraCompat {

    private CameraCompat() {}

    public static void prepare() {}
}
