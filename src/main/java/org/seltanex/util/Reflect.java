/*
 * Static reflection helpers that build objects from class names or Class objects, call public
 * methods by name, and read an object's zero-argument get/is methods into a map or a string. Calls
 * with arguments go through getSearchMethod. It scans the target's public methods for the first
 * one with the right name and argument count whose parameter types accept the arguments' runtime
 * classes, as judged by equalsClass. equalsClass compares by class name, using getClassAll and
 * getInterfaceAll to gather superclass and interface names. getter builds on getMethodObjectList
 * and executionMethod, toString formats getter's map, and no state is kept between calls.
 */
package org.seltanex.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** リフレクト関連. */
public class Reflect {

    /**
     * オブジェとして生成.
     *
     * @param name
     *            オブジェクト名を設定します.
     * @return Object オブジェクトが返されます.
     * @exception Exception
     *                例外.
     */
    public static final Object newObject(final String name) throws Exception {
        // Passes a null loader, so the class is resolved through Class.forName(name) rather than
        // through a given loader.
        return newObject(null, name);
    }

    /**
     * オブジェとして生成.
     *
     * @param loader
     *            クラスローダを設定します.
     * @param name
     *            クラス名を設定します.
     * @return Object オブジェクトが返されます.
     * @exception Exception
     *                例外.
     */
    public static final Object newObject(final ClassLoader loader, final String name)
            throws Exception {
        // Without a loader, Class.forName(name) is used; with one, the class is loaded and
        // initialized through it. Either way the class needs an accessible no-argument
        // constructor, and newInstance passes on whatever that constructor throws.
        if (loader == null) {
            return Class.forName(name).newInstance();
        }
        return Class.forName(name, true, loader).newInstance();
    }

    /**
     * コンストラクタ用オブジェクトとして生成.
     *
     * @param name
     *            クラス名を設定します.
     * @param consParams
     *            コンストラクタに引き渡す情報を設定します.
     * @return Object オブジェクトが返されます.
     * @exception Exception
     *                例外.
     */
    public static final Object newObject(final String name,
            final Object... consParams) throws Exception {
        // Delegates with a null loader; the constructor arguments are passed on unchanged.
        return newObject(name, null, consParams);
    }

    /**
     * コンストラクタ用オブジェクトとして生成.
     *
     * @param name
     *            クラス名を設定します.
     * @param loader
     *            クラスローダを設定します.
     * @param consParams
     *            コンストラクタに引き渡す情報を設定します.
     * @return Object オブジェクトが返されます.
     * @exception Exception
     *                例外.
     */
    public static final Object newObject(final String name,
            final ClassLoader loader, final Object... consParams) throws Exception {
        // Only a non-empty argument array selects a constructor by argument types; a null or empty
        // array falls back to the no-argument path at the end.
        if (consParams != null && consParams.length > 0) {
            Class clzz = null;
            final int len = consParams.length;
            final Class[] clss = new Class[len];
            // The signature is built from each argument's runtime class, so a null element fails
            // here with a NullPointerException. getConstructor then finds only a public
            // constructor declared with exactly these classes, so an Integer argument does not
            // reach an int or Number parameter.
            for (int i = 0; i < len; i++)
                clss[i] = consParams[i].getClass();
            if (loader == null) {
                clzz = Class.forName(name);
            } else {
                clzz = Class.forName(name, true, loader);
            }
            final Constructor cns = clzz.getConstructor(clss);
            return cns.newInstance(consParams);
        }
        // Falls back to the no-argument constructor, going through the loader when one is given.
        return newObject(loader, name);
    }

    /**
     * クラスを指定してオブジェとして生成.
     *
     * @param clzz
     *            Classオブジェクトを設定します.
     * @return Object オブジェクトが返されます.
     * @exception Exception
     *                例外.
     */
    public static final Object newObject(final Class clzz) throws Exception {
        return clzz.newInstance();
    }

    /**
     * クラスを指定してオブジェとして生成.
     *
     * @param cls
     *            Classオブジェクトを設定します.
     * @param consParams
     *            コンストラクタに引き渡す情報を設定します.
     * @return Object オブジェクトが返されます.
     * @exception Exception
     *                例外.
     */
    public static final Object newObject(final Class cls,
            final Object... consParams) throws Exception {
        // Same lookup as the name-based overload, but on a class already in hand.
        if (consParams != null && consParams.length > 0) {
            final int len = consParams.length;
            final Class[] clss = new Class[len];
            for (int i = 0; i < len; i++)
                clss[i] = consParams[i].getClass();
            final Constructor cns = cls.getConstructor(clss);
            return cns.newInstance(consParams);
        }
        return cls.newInstance();
    }

    /**
     * メソッドを実行.
     *
     * @param methodName
     *            実行するメソッド名を設定します.
     * @param obj
     *            対象のオブジェクトを設定します.
     * @return Object オブジェクトが返されます.
     * @exception Exception
     *                例外.
     */
    public static final Object executionMethod(String methodName,
            final Object obj) throws Exception {
        // The name is trimmed before use, so " getName " finds getName; a null or blank name, or a
        // null target, throws IllegalArgumentException.
        if (methodName == null || (methodName = methodName.trim()).length() <= 0 || obj == null)
            throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
        // getMethod sees only public methods, inherited ones included, and here only the form with
        // no parameters.
        Method md = obj.getClass().getMethod(methodName);
        return md.invoke(obj);
    }

    /**
     * メソッドを実行.
     *
     * @param methodName
     *            実行するメソッド名を設定します.
     * @param obj
     *            対象のオブジェクトを設定します.
     * @param params
     *            実行パラメータを設定します.
     * @return Object オブジェクトが返されます.
     * @exception Exception
     *                例外.
     */
    public static final Object executionMethod(String methodName,
            final Object obj, final Object... params) throws Exception {
        if (methodName == null || (methodName = methodName.trim()).length() <= 0 || obj == null)
            throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
        Class cls = obj.getClass();

        // No arguments means a plain no-parameter lookup, the same as the two-argument overload.
        if (params == null || params.length <= 0) {
            Method md = cls.getMethod(methodName);
            return md.invoke(obj);
        } else {
            // An exact-type getMethod would miss parameters declared as a primitive, a superclass
            // or an interface of the argument's class. getSearchMethod instead picks the first
            // public method whose parameters accept the arguments, with null arguments matching
            // any type.
            final Method target = getSearchMethod(methodName, obj, params);
            if (target == null) {
                // The message lists each argument's class name, or null for a null argument, so a
                // failed call shows the signature that was tried.
                StringBuilder buf = new StringBuilder();
                buf.append("\u6307\u5b9a\u30e1\u30bd\u30c3\u30c9 ").append(methodName).append("(");
                final int len = params.length;
                for (int i = 0; i < len; i++) {
                    if (i != 0)
                        buf.append(",");
                    if (params[i] == null) {
                        buf.append("null");
                    } else {
                        buf.append(params[i].getClass().getName());
                    }
                }
                buf.append(") \u306f\u5b58\u5728\u3057\u307e\u305b\u3093");
                throw new NoSuchMethodException(buf.toString());
            }
            // The found method is looked up again by its own parameter types. invoke then unboxes
            // wrapper arguments into primitive parameters.
            Method md = cls.getMethod(methodName, target.getParameterTypes());
            return md.invoke(obj, params);
        }
    }

    /**
     * 対象のメソッドが存在するかチェック.
     *
     * @param methodName
     *            実行するメソッド名を設定します.
     * @param obj
     *            対象のオブジェクトを設定します.
     * @return boolean [true]の場合、存在します.
     */
    public static final boolean isMethod(final String methodName,
            final Object obj) throws Exception {
        // A null argument array makes getSearchMethod accept only a public method of that name
        // with no parameters; any exception during the search counts as not found.
        try {
            if (getSearchMethod(methodName, obj, null) != null)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 対象のメソッドが存在するかチェック.
     *
     * @param methodName
     *            実行するメソッド名を設定します.
     * @param obj
     *            対象のオブジェクトを設定します.
     * @param params
     *            実行パラメータを設定します.
     * @return boolean [true]の場合、存在します.
     */
    public static final boolean isMethod(final String methodName,
            final Object obj, final Object... params) throws Exception {
        // Arguments are matched as in executionMethod, so true means executionMethod with the same
        // arguments would find a method; a null or empty array asks for the no-parameter form.
        try {
            if (getSearchMethod(methodName, obj, params) != null)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * オブジェクトのメソッド名をリスト化で取得.
     *
     * @param obj
     *            対象のオブジェクトを設定します.
     * @return ArrayList<String> メソッド名の一覧が返されます.
     * @exception Exception
     *                例外.
     */
    public static final ArrayList<String> getMethodNameByList(final Object obj)
            throws Exception {
        // Names come from getMethods, so inherited public methods are included and an overloaded
        // name appears once per overload, in whatever order getMethods gives.
        if (obj == null)
            throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
        final ArrayList<String> ret = new ArrayList<String>();
        final Class cls = obj.getClass();
        final Method[] ms = cls.getMethods();
        if (ms != null && ms.length > 0) {
            final int len = ms.length;
            for (int i = 0; i < len; i++) {
                if (ms[i] != null)
                    ret.add(ms[i].getName());
            }
            return ret;
        }
        return ret;
    }

    /**
     * オブジェクトのメソッド名をSetで取得.
     *
     * @param obj
     *            対象のオブジェクトを設定します.
     * @return HashSet<String> メソッド名の一覧が返されます.
     * @exception Exception
     *                例外.
     */
    public static final HashSet<String> getMethodNameByMap(final Object obj)
            throws Exception {
        // Collects the same names as getMethodNameByList, but into a set, which drops the repeats
        // from overloads.
        if (obj == null)
            throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
        final HashSet<String> ret = new HashSet<String>();
        final Class cls = obj.getClass();
        final Method[] ms = cls.getMethods();
        if (ms != null && ms.length > 0) {
            final int len = ms.length;
            for (int i = 0; i < len; i++) {
                if (ms[i] != null)
                    ret.add(ms[i].getName());
            }
            return ret;
        }
        return ret;
    }

    /**
     * オブジェクトのメソッドをリストで取得.
     *
     * @param obj
     *            対象のオブジェクトを設定します.
     * @return ArrayList<Method> メソッドの一覧が返されます.
     * @exception Exception
     *                例外.
     */
    public static final ArrayList<Method> getMethodObjectList(final Object obj)
            throws Exception {
        // Returns one Method per public method, overloads included; getter walks this list.
        if (obj == null)
            throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
        final ArrayList<Method> ret = new ArrayList<Method>();
        final Class cls = obj.getClass();
        final Method[] ms = cls.getMethods();
        if (ms != null && ms.length > 0) {
            final int len = ms.length;
            for (int i = 0; i < len; i++) {
                if (ms[i] != null)
                    ret.add(ms[i]);
            }
            return ret;
        }
        return ret;
    }

    /**
     * クラスがイコールか調べる.
     *
     * @param src
     *            比較元のクラスを設定します.
     * @param dest
     *            比較先のクラスを設定します.
     * @return boolean [true]の場合、イコールです.
     */
    public static final boolean equalsClass(final Class src, final Class dest) {
        // A null on either side never matches. getSearchMethod passes the argument's class as src
        // and the declared parameter type as dest.
        if (src == null || dest == null)
            return false;
        // When exactly one side is an interface, the match holds if the class side implements it
        // directly or through a superinterface or superclass: an ArrayList argument matches a List
        // parameter.
        if (src.isInterface()) {
            if (dest.isInterface()) {
                // Two interfaces match only when they are the same interface.
                return src.equals(dest);
            } else {
                final HashSet<String> destSet = getInterfaceAll(null, dest);
                return destSet.contains(src.getName());
            }
        } else if (dest.isInterface()) {
            final HashSet<String> srcSet = getInterfaceAll(null, src);
            return srcSet.contains(dest.getName());
        }
        // A primitive type stands for its wrapper class, which invoke unboxes. src matches when
        // dest is src itself or one of its superclasses: Integer gives {Integer, Number}, so it
        // matches Number but not Long.
        final Class destCls = MethodType.methodType(dest).wrap().returnType();
        // An int parameter given an Integer argument wraps to Integer, and the argument's set
        // {Integer, Number} contains it, so the two match.
        final HashSet srcSet = getClassAll(MethodType.methodType(src).wrap().returnType());
        final HashSet destSet = getClassAll(destCls);
        // Since Object is left out, a parameter declared as Object yields an empty set and takes
        // any argument. Two Object classes compare as equal.
        if (destSet.size() <= 0)
            return true;
        // Only dest's own name is looked for in src's chain, so a wider src never matches a
        // narrower dest.
        return srcSet.contains(destCls.getName());
    }

    /**
     * Getterを実行.
     *
     * @param object
     *            対象のオブジェクトを設定します.
     * @return Map 対象のオブジェクにあるgetXxxメソッドがすべて返されます.
     * @exception Exception
     *                例外.
     */
    public static final HashMap<String, Object> getter(final Object object)
            throws Exception {
        // A null object gives an empty map rather than an exception.
        if (object == null) {
            return new HashMap<String, Object>();
        }
        final ArrayList<Method> mds = getMethodObjectList(object);
        if (mds == null || mds.size() <= 0) {
            return new HashMap<String, Object>();
        }
        final HashMap<String, Object> ret = new HashMap<String, Object>();
        final int len = mds.size();
        for (int i = 0; i < len; i++) {
            Method md = mds.get(i);
            String name = md.getName();
            // Only zero-parameter public methods are read; static ones pass this filter too and
            // are called the same way.
            if (md.getParameterTypes() != null && md.getParameterTypes().length > 0) {
                // 引数がある場合は処理しない.
                continue;
            }
            // The prefix test is literal and the return type is not checked, so any zero-argument
            // method whose name starts with is or get is read.
            if (!name.startsWith("get") && !name.startsWith("is")) {
                // getかisで始まらない.
                continue;
            }
            if (name.equals("getClass")) {
                // getClassは処理しない.
                continue;
            }
            // getName becomes name and isOpen becomes open. A method named exactly get or is
            // leaves an empty key and is skipped.
            String key = null;
            if (name.startsWith("get")) {
                key = name.substring("get".length(), name.length());
            } else {
                key = name.substring("is".length(), name.length());
            }
            if (key.length() <= 0) {
                // getかisのみの名前は処理しない.
                continue;
            }
            // Only the first character is lowercased, so getURL gives the key uRL.
            key = key.substring(0, 1).toLowerCase() + key
                    .substring(1, key.length());
            // Each value comes from a fresh reflective call by name, and an exception from any one
            // getter aborts the whole map. When getFoo and isFoo both exist, both map to foo and
            // the one that getMethods lists later wins.
            Object val = executionMethod(name, object);
            ret.put(key, val);
        }
        return ret;
    }

    /**
     * 内容情報を文字列化.
     *
     * @param object
     *            対象のオブジェクトを設定します.
     * @return String 対象のオブジェクにあるgetXxxメソッドを" key:"value"で返します.
     * @exception Exception
     *                例外.
     */
    public static final String toString(final Object object) throws Exception {
        // A null object gives an empty string, as does an object with no qualifying getters.
        if (object == null) {
            return "";
        }
        final HashMap<String, Object> map = getter(object);
        final int size = map.size();
        if (size > 0) {
            // Entries come in HashMap iteration order, each written as a space, the key, a colon
            // and the value in double quotes, with null shown as empty quotes. For example, name
            // "a" and open true give  name:"a" open:"true" in either order.
            final Object[] objs = map.keySet().toArray();
            final StringBuilder buf = new StringBuilder(1024);
            for (int i = 0; i < size; i++) {
                Object val = map.get(objs[i]);
                if (val == null)
                    val = "";
                buf.append(" ").append(objs[i]).append(":\"").append(val).append("\"");
            }
            return buf.toString();
        }
        return "";
    }

    // クラス情報をすべて取得.
    private static final HashSet<String> getClassAll(final Class cls) {
        if (cls == null)
            return new HashSet<String>();
        final HashSet<String> ret = new HashSet<String>();
        Class tmp = cls;

        // Walks from cls up its superclass chain and stops before Object. An interface has no
        // superclass and yields only its own name, and Object yields an empty set.
        while (tmp != null && !Object.class.equals(tmp)) {
            ret.add(tmp.getName());
            tmp = tmp.getSuperclass();
        }

        return ret;
    }

    // インターフェースをすべて取得.
    private static final HashSet<String> getInterfaceAll(final HashSet<String> out, final Class cls) {
        // Reaching null past the top of the superclass chain ends the recursion and returns the
        // set built so far.
        if (cls == null) {
            if (out != null) {
                return out;
            }
            return new HashSet<String>();
        }
        // Every recursive call adds into this one set, so the first caller receives the union of
        // all interfaces found.
        HashSet<String> ret = null;
        if (out == null)
            ret = new HashSet<String>();
        else
            ret = out;

        // getInterfaces lists only interfaces declared directly on cls, so each of them and the
        // superclass are searched as well.
        final Class[] ifc = cls.getInterfaces();
        // Each interface is added and then searched for its own superinterfaces, so List leads on
        // to Collection and Iterable.
        int len = ifc.length;
        for (int i = 0; i < len; i++) {
            ret.add(ifc[i].getName());
            getInterfaceAll(ret, ifc[i]);
        }
        // The superclass is searched the same way, picking up interfaces declared only on an
        // ancestor.
        return getInterfaceAll(ret, cls.getSuperclass());
    }

    // メソッドを取得.
    private static final Method getSearchMethod(final String methodName, final Object object, final Object[] args)
            throws Exception {
        // Null arguments stay null so that the search treats them as matching any parameter; a
        // null or empty array leaves argsCls null.
        Class[] argsCls = null;
        if (args != null && args.length > 0) {
            final int len = args.length;
            argsCls = new Class[len];
            for (int i = 0; i < len; i++)
                argsCls[i] = (args[i] == null) ? null : args[i].getClass();
        }
        return getSearchMethod(methodName, object, argsCls);
    }

    // メソッドを取得.
    private static final Method getSearchMethod(final String methodName, final Object object, final Class[] args)
            throws Exception {
        // A null name or target gives null, which executionMethod reports as a missing method and
        // isMethod as false.
        if (methodName == null || object == null)
            return null;
        final int argsLen = (args == null) ? 0 : args.length;
        // Public methods, inherited ones included, are scanned, and the first fit in getMethods
        // order is returned, so which of several accepting overloads wins depends on that order.
        final Method[] list = object.getClass().getMethods();
        if (list == null || list.length <= 0)
            return null;
        final int len = list.length;
        Class[] params;
        for (int i = 0; i < len; i++) {
            if (!methodName.equals(list[i].getName())) {
                continue;
            }
            params = list[i].getParameterTypes();
            // With no arguments only a no-parameter method qualifies. Otherwise the parameter
            // count must equal the argument count, so a varargs method matches only when its array
            // is passed as one argument.
            if (argsLen == 0 && (params == null || params.length == 0)) {
                return list[i];
            } else if (argsLen == params.length) {
                boolean equalsFlag = true;
                final int lenJ = params.length;
                for (int j = 0; j < lenJ; j++) {
                    if (args[j] == null)
                        continue;
                    // The argument class comes first and the parameter type second, so an Integer
                    // argument fits a Number, int or Object parameter but not a Long one.
                    if (!equalsClass(args[j], params[j])) {
                        equalsFlag = false;
                        break;
                    }
                }
                if (equalsFlag) {
                    return list[i];
                }
            }
        }
        // No public method has this name and a fitting signature.
        return null;
    }

}
