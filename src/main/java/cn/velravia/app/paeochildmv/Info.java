package cn.velravia.app.paeochildmv;

/**
 * Info
 */

public class Info {

}
