// Plain stand-in for cn.bingoogolapple.qrcode.core.BarcodeType (BGAQRCode-Android), not available here.
package cn.bingoogolapple.qrcode.core;

/** Which codes the scanner looks for. */
public enum BarcodeType {
    /** Every format zxing reads. */
    ALL,
    /** QR codes only. */
    ONLY_QR_CODE
}
