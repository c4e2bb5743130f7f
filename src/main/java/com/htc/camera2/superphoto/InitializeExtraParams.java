package com.htc.camera2.superphoto;

/**
 * Extra parameter for initializeWithSpecificCores
 *
 * numberOfCores: Assigned number of CPU core to use
 * activeCpuMask: Define what's the active CPU index is used
 * EX: CPU capacity 8 core and want to use (0,1,2,3) core, please set (0x0F)
 * (bit0,bit1,bit2,bit3) = (0,1,2,3) cpu index
 * 0x0A = (0,1,0,1,0,0,0,0) active (1,3) cpu is used, and other cpu are not used
 *
 */

public class InitializeExtraParams {
    public int numberOfCores = Runtime.getRuntime().availableProcessors();
    /**
     * One bit per available core: 8 cores gives 2^8 - 1 = 255 (0xFF). It is computed once at
     * construction, so changing numberOfCores later leaves the mask unchanged.
     */
    public int activeCpuMask = (int) Math.pow(2, this.numberOfCores) - 1;
    public ISuperPhotoEngine.VDEngineMode engineMode = ISuperPhotoEngine.VDEngineMode.SUPER_RESOLUTION;

    @Override
    public String toString() {
        String info = "[InitializeExtraParams]\n";
        info += "numberOfCores: " + this.numberOfCores + "\n";
        info += "activeCpuMask: " + String.format("0x%02X", this.activeCpuMask) + "\n";
        info += "engineMode: " + this.engineMode + "\n";

        return info;
    }

}
