/*
 * Declares an empty class with no fields or methods.
 */
package cn.velravia.app.util;

public class CDAudioList
{
}
