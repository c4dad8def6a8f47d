/*
 * Turns each call on a listener proxy into one PxNative.pxListenerInvoke call, then reads a result
 * back from PxNative and converts it to the method's return type. globalInvoke encodes primitives,
 * primitive arrays and strings into one text string with a type prefix per argument. It passes
 * other objects separately in two parallel arrays of up to ten entries. The instance invoke
 * supplies the listener name set at construction.
 */
package com.pelronix.pxextjava;

import android.util.Log;

import com.pelronix.PxNative;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class PxDynamicListenerProxy implements InvocationHandler {

    private static String Tag = "Tag pelronix PxExtJava PxNative PxDynamicListenerProxy";
    /**
     * This name is sent with every forwarded call. SetListenerName can reassign it, and a change
     * affects only the calls made afterwards.
     */
    public String str_listener_name;

    /**
     * 构造时设置监听器名称
     */
    public PxDynamicListenerProxy(String str_listener_name) {
        this.SetListenerName(str_listener_name);
    }

    /**
     * Returns the converted native result. Returns null for void methods, and also whenever an
     * Exception is thrown during encoding, the native call or the conversion.
     */
    public static Object globalInvoke(String str_listener_name, Object proxy, Method method,
                               Object[] args) throws Throwable {
        String str_function_name = method.getName();
        // Each argument becomes TYPE:value, and arguments are joined by =|@1|2@|=; for example,
        // (true, 5, "hi") encodes as Z:true=|@1|2@|=I:5=|@1|2@|=L:hi. The letters Z B C S I J F D
        // stand for the primitives and L for String.
        String str_param_list = "";
        int n_obj_max = 10;
        int n_obj_count = 0;
        // Slots for arguments that are not primitives, primitive arrays or strings. b_params holds
        // the object, and b_params_types holds its class name with dots turned into slashes, so
        // java.util.ArrayList becomes java/util/ArrayList.
        Object[] b_params = new Object[n_obj_max];
        Object[] b_params_types = new Object[n_obj_max];

        int n_params_count = 0; // 参数个数

        try{
            // Counts every argument, including objects dropped for lack of a slot.
            n_params_count = args == null?0:args.length;
            int n_index = 0;
            if(args != null) {
                for (Object obj : args) {
                    if (!str_param_list.isEmpty()) {
                        str_param_list = str_param_list + "=|@1|2@|=";//参数分隔符
                    }

                    if (obj instanceof Boolean) {
                        boolean n_bool = (boolean) obj;
                        str_param_list += "Z:" + n_bool;//标准类型
                    } else if (obj instanceof boolean[]) {
                        // An array encodes as its letter, then A, the element count and a colon,
                        // then the elements joined by commas. For example, new int[]{1, 2} becomes
                        // IA2:1,2 and an empty int array becomes IA0:.
                        str_param_list += "ZA" + ((boolean[]) obj).length + ":";
                        for (int i = 0; i < ((boolean[]) obj).length; i++) {
                            str_param_list += ((boolean[]) obj)[i];
                            if (i + 1 != ((boolean[]) obj).length) {
                                str_param_list += ",";
                            }
                        }
                    } else if (obj instanceof Byte) {
                        byte n_num = (byte) obj;
                        str_param_list += "B:" + n_num;//标准类型
                    } else if (obj instanceof byte[]) {
                        str_param_list += "BA" + ((byte[]) obj).length + ":";
                        for (int i = 0; i < ((byte[]) obj).length; i++) {
                            str_param_list += ((byte[]) obj)[i];
                            if (i + 1 != ((byte[]) obj).length) {
                                str_param_list += ",";
                            }
                        }
                    } else if (obj instanceof Character) {
                        char n_num = (char) obj;
                        str_param_list += "C:" + n_num;//标准类型
                    } else if (obj instanceof char[]) {
                        str_param_list += "CA" + ((char[]) obj).length + ":";
                        for (int i = 0; i < ((char[]) obj).length; i++) {
                            str_param_list += ((char[]) obj)[i];
                            if (i + 1 != ((char[]) obj).length) {
                                str_param_list += ",";
                            }
                        }
                    } else if (obj instanceof Short) {
                        short n_num = (short) obj;
                        str_param_list += "S:" + n_num;//标准类型
                    } else if (obj instanceof short[]) {
                        str_param_list += "SA" + ((short[]) obj).length + ":";
                        for (int i = 0; i < ((short[]) obj).length; i++) {
                            str_param_list += ((short[]) obj)[i];
                            if (i + 1 != ((short[]) obj).length) {
                                str_param_list += ",";
                            }
                        }
                    } else if (obj instanceof Integer) {
                        int n_num = (int) obj;
                        str_param_list += "I:" + n_num;//标准类型
                    } else if (obj instanceof int[]) {
                        str_param_list += "IA" + ((int[]) obj).length + ":";
                        for (int i = 0; i < ((int[]) obj).length; i++) {
                            str_param_list += ((int[]) obj)[i];
                            if (i + 1 != ((int[]) obj).length) {
                                str_param_list += ",";
                            }
                        }
                    } else if (obj instanceof Long) {
                        long n_num = (long) obj;
                        str_param_list += "J:" + n_num;//标准类型
                    } else if (obj instanceof long[]) {
                        str_param_list += "JA" + ((long[]) obj).length + ":";
                        for (int i = 0; i < ((long[]) obj).length; i++) {
                            str_param_list += ((long[]) obj)[i];
                            if (i + 1 != ((long[]) obj).length) {
                                str_param_list += ",";
                            }
                        }
                    } else if (obj instanceof Float) {
                        float f_num = (float) obj;
                        str_param_list += "F:" + f_num;//支持float type
                    } else if (obj instanceof float[]) {
                        str_param_list += "FA" + ((float[]) obj).length + ":";
                        for (int i = 0; i < ((float[]) obj).length; i++) {
                            str_param_list += ((float[]) obj)[i];
                            if (i + 1 != ((float[]) obj).length) {
                                str_param_list += ",";
                            }
                        }
                    } else if (obj instanceof Double) {
                        double f_num = (double) obj;
                        str_param_list += "D:" + f_num;//支持double type
                    } else if (obj instanceof double[]) {
                        str_param_list += "DA" + ((double[]) obj).length + ":";
                        for (int i = 0; i < ((double[]) obj).length; i++) {
                            str_param_list += ((double[]) obj)[i];
                            if (i + 1 != ((double[]) obj).length) {
                                str_param_list += ",";
                            }
                        }
                    } else if (obj instanceof String) {
                        str_param_list += "L:" + obj;//默认类型
                    } else if (obj instanceof String[]) {
                        // String array elements are joined by ]|[ rather than commas, so {"a",
                        // "b"} gives LA2:a]|[b.
                        str_param_list += "LA" + ((String[]) obj).length + ":";
                        for (int i = 0; i < ((String[]) obj).length; i++) {
                            str_param_list += ((String[]) obj)[i];
                            if (i + 1 != ((String[]) obj).length) {
                                str_param_list += "]|[";//字符串数组元素分隔符
                            }
                        }
                    } else if (obj instanceof Object) {
                        // Any other non-null argument is encoded as O: plus its slot index, so the
                        // first such object is O:0. Once all ten slots are used, further objects
                        // are only logged, leaving just a separator for that argument.
                        if (n_obj_count < n_obj_max) {
                            str_param_list += "O:" + n_obj_count;//默认类型
                            b_params[n_obj_count] = obj;
                            b_params_types[n_obj_count] = obj.getClass().getName().replace('.', '/');
                            n_obj_count++;
                        } else {
                            Log.e(Tag, "PxDynamicListenerProxy Object count n_obj_count: " + n_obj_count + " >= n_obj_max:" + n_obj_max);
                        }
                    } else {
                        // instanceof Object is false only for null, so null arguments of any
                        // declared type reach this branch and are encoded as I:0.
                        if (obj == null) {
                            str_param_list += "I:0";//默认类型
                        } else {
                            Log.e(Tag, "PxDynamicListenerProxy  nIndex: " + n_index + " do not support type " + obj);
                            str_param_list += "L:" + n_index + "_error_type";
                        }
                    }
                    n_index++;
                }
            }
            // Sends the listener name, method name, argument count, encoded string and filled
            // object slots in one call. The result getters below are read only after this call
            // returns.
            PxNative.pxListenerInvoke(str_listener_name, str_function_name,
                    n_params_count, str_param_list, b_params, b_params_types, n_obj_count);
            if (method.getReturnType() == void.class) {
                return null;
            }
            if (method.getReturnType() == Boolean.class || method.getReturnType() == boolean.class) {
                return PxNative.nativeListenerResultBoolean();
            } else if (method.getReturnType() == Byte.class || method.getReturnType() == byte.class) {
                // Numeric results are narrowed with Double's xValue methods. intValue and
                // longValue drop the fraction and clamp to the type's range, while byteValue and
                // shortValue wrap, so 300.7 gives byte 44.
                return Double.valueOf(PxNative.nativeListenerResultNumber()).byteValue();
            } else if (method.getReturnType() == Character.class || method.getReturnType() == char.class) {
                // char results take the whole code point through intValue, so 65.0 gives 'A' and
                // 200.0 gives char 0xC8.
                return (char) Double.valueOf(PxNative.nativeListenerResultNumber()).intValue();
            } else if (method.getReturnType() == Short.class || method.getReturnType() == short.class) {
                return Double.valueOf(PxNative.nativeListenerResultNumber()).shortValue();
            } else if (method.getReturnType() == Integer.class || method.getReturnType() == int.class) {
                return Double.valueOf(PxNative.nativeListenerResultNumber()).intValue();
            } else if (method.getReturnType() == Long.class || method.getReturnType() == long.class) {
                return Double.valueOf(PxNative.nativeListenerResultNumber()).longValue();
            } else if (method.getReturnType() == Float.class || method.getReturnType() == float.class) {
                return Double.valueOf(PxNative.nativeListenerResultNumber()).floatValue();
            } else if (method.getReturnType() == Double.class || method.getReturnType() == double.class) {
                return PxNative.nativeListenerResultNumber();
            } else if (method.getReturnType() == String.class) {
                return PxNative.nativeListenerResultString();
            } else {
                //返回指定类型
                // Any other return type, including arrays and arbitrary objects, takes
                // nativeListenerResultObject as it is. A value of the wrong class shows up as a
                // ClassCastException when the proxy returns it.
                return PxNative.nativeListenerResultObject();
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the method returns null. For a primitive
            // return type, the JDK proxy then throws NullPointerException to the caller.
            e.printStackTrace();
        }
        return null;
    }
    public void SetListenerName(String str_listener_name) {
        this.str_listener_name = str_listener_name;
    }

    /**
     * A JDK proxy also routes hashCode, equals and toString through here, so those calls are
     * forwarded exactly like listener methods.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return globalInvoke(str_listener_name, proxy, method, args);
    }
}
