package com.android.metro.bridge;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Realize operating the json object by a common method</h1>
 * <b>Various basic data of json</b> <br>
 */
public class JSON {
	
	private uDebug       udebug       = new uDebug(32,"[JsonEx]");
	JSONObject jroot        = null;

	/**
	 * <h1>json root </h1>
	 * {}<br>【描述】 <br>
	 */
	public JSON(){
		
		jroot = new JSONObject();
	}
	
	/**
	 * <h1>json root </h1>
	 * {}<br>【描述】<br>
	 * 
	 * @param sjson 转化成JSON的JSON格式文本。<br>
	 */
	public JSON(String sjson){
		
		if(sjson.length() <= 0){
			jroot = new JSONObject();		
		} else {
			jroot = parse(sjson);
		}
	}

	/**
	 * <h1>json root </h1>
	 * {}<br>【描述】<br>
	 * 
	 * @param j JSONObject<br>
	 */
	public JSON(JSONObject j){

		if (j == null) {
			jroot = new JSONObject();
		} else {
			jroot = j;
		}
	}

	/**
	 * <h1>Get object from</h1>
	 * json<br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * 
	 * @return Object 如果字段为JSONObject，返回的是 JSONObject ；<br>
	 *                如果字段为JSONArray， 返回的是 JSONArray ；<br>
	 *                如果字段为Integer，返回的是 Integer；<br>
	 *                如果字段为String，返回的是 String；<br>
	 *                请利用返回值的getClass().getCanonicalName()判断返回值的类型,
	 *                各类型的判断请参见JSON.isString,isJSONObject，isJSONArray<br>
	 *                
	 */
	public Object get(String path,Object...args){

		Object o = null;
		if(jroot == null){
			return o;
		}

		// Path arguments are formatted first, so "data[%d].x" with 1 becomes "data[1].x" before
		// splitting on ".".
		String  spath = Utils.StringFormat(path,args);
		String  stoken = null;
		JSONObject jtree_old = null;
		JSONObject jtree = jroot;

		JSonArrayname sarray = new JSonArrayname();
		
		if(spath != null && spath.length() > 0){
			
			try {
				StringTokenizer to = new StringTokenizer(spath,".");
				while(to.hasMoreElements()){

					stoken = to.nextToken();
					if(stoken != null && stoken.length() > 0){
						//calculate
						if(jtree == null){
							break;
						}

						jtree_old = jtree;
						o = null;
						// Set splits a token such as "data[1]" into name "data" and key "1";
						// "data[]" gives isarray with no key; "a['b']" gives name "a" and object
						// key "b".
						sarray.Set(stoken);
						if(false == jtree.has(sarray.name)){
							return null;
						}
						// The last token returns the value itself, and an indexed array yields
						// null for an index outside 0..length-1.
						if(to.hasMoreElements() == false){
							//最后一个节点
							if(false == sarray.isarray){
								if(sarray.key == null || sarray.key.length() <= 0){
									return jtree.opt(sarray.name);
								}
								JSONObject jobj = jtree.optJSONObject(sarray.name);
								return (jobj == null) ? null : jobj.opt(sarray.key);
							}
							if(sarray.key == null){
								return jtree.optJSONArray(sarray.name);
							}
							JSONArray jarray = jtree.optJSONArray(sarray.name);
							if(jarray == null){
								return null;
							}
							if(Integer.parseInt(sarray.key) < 0){
								return null;
							}
							if(jarray.length() <= Integer.parseInt(sarray.key)){
								return null;
							}
							return jarray.opt(Integer.parseInt(sarray.key));
						}
						//中间节点
						if(sarray.isarray){
							if(sarray.key == null){
							    o = jtree.optJSONArray(sarray.name);
								if(o == null){
									return null;
								}
								// A middle "name[]" token walks into the first element of the
								// array.
								jtree = ((JSONArray)o).optJSONObject(0);
							} else {
								o = jtree.optJSONArray(sarray.name);
								if(o == null){
									return null;
								}
								if(Integer.parseInt(sarray.key) < 0){
									return null;
								}
								if(((JSONArray)o).length() <= Integer.parseInt(sarray.key)){
									return null;
								}
								// A non-numeric key throws NumberFormatException, which is not
								// caught.
								jtree = ((JSONArray)o).optJSONObject(Integer.parseInt(sarray.key));
							}
						} else {
							if(true == istype("JSONObject", jtree.get(sarray.name))){
								jtree = jtree.optJSONObject(sarray.name);
							} else if(true == istype("JSONArray", jtree.get(sarray.name))){
								// Walking into an array without brackets ends the walk; the array
								// itself is returned below.
								o = jtree.optJSONArray(sarray.name);
								jtree = null;
							} else {
								jtree = null;
							}
							if(null == jtree){
								//因错误而终端时，打印
								udebug.lm(31, "P:%s T:%s N:%s K:%s A:%s",spath,stoken,sarray.name,sarray.key,sarray.isarray);
								break;
							}
							if(true != (sarray.key == null || sarray.key.length() <= 0)){
								//JSON Object key
								if(false == jtree.has(sarray.key)){
									return null;
								}
								jtree = jtree.optJSONObject(sarray.key);			
							}
						}
					}
				}
				// After a broken walk the result falls back to the last array seen, else the raw
				// value under the last name.
				if (jtree != null) {
					return jtree;
				} else if (o != null) {
					return o;
				} else if (jtree_old != null) {
					//因错误而中断时，打印
					udebug.lm(31, "P:%s T:%s N:%s K:%s A:%s",spath,stoken,sarray.name,sarray.key,sarray.isarray);
					return jtree_old.get(sarray.name);
				}
			} catch (JSONException e) {
				udebug.lm(31, "Error %s", e.getMessage());
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * <h1>Get JSONArray from json</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return JSONArray       一致返回Array，如果没有返回null;<br>
	 */
	public JSONArray getJSONArray(String path,Object...args){

		Object    o    = get(path,args);
		JSONArray jarray = null;
		if(o == null){
			return null;
		}
		// Types are told apart by the class name suffix, so any class ending in "JSONArray"
		// passes.
		if(true == o.getClass().getName().endsWith("JSONArray")){
			jarray = (JSONArray)o;
		}
		return jarray;
	}
	/**
	 * <h1>Get JSONArray Length from json</h1>
	 * <br>【描述】<br>
	 *
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return JSONArray Length       一致返回Array的长度，如果没有返回0;<br>
	 */
	public int getJSONArrayLength(String path,Object...args){

		Object    o    = get(path,args);
		JSONArray jarray = null;
		if(o == null){
			return 0;
		}
		if(true == o.getClass().getName().endsWith("JSONArray")){
			jarray = (JSONArray)o;
		}
		if(jarray == null){
			return 0;
		}
		return jarray.length();
	}

	/**
	 * <h1>Get JSONObject from json</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return JSONObject   一致返回JSONObject，如果没有null;<br>
	 */
	public JSONObject getJSONObject(String path,Object...args){

		Object      o    = get(path,args);
		JSONObject  jobj = null;
		if(o == null){
			return null;
		}
		if(true == o.getClass().getName().endsWith("JSONObject")){
			jobj = (JSONObject)o;
		}
		return jobj;
	}
	/**
	 * <h1>Get JSON from json</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return JSON    一致返回包装该JSONObject的JSON，如果没有返回null;<br>
	 */
	public JSON getJSON(String path,Object...args){

		Object      o    = get(path,args);
		JSONObject  jobj = null;
		if(o == null){
			return null;
		}
		if(true == o.getClass().getName().endsWith("JSONObject")){
			jobj = (JSONObject)o;
		}
		if(jobj != null){
			return new JSON(jobj);
		}
		return null;
	}

	/**
	 * <h1>Get Integer value from json</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return int       如果内容为Short，Byte，Integer，String均会返回，如果为String内容无法
	 *                   转换为数字，则返回0;<br>
	 */
	public int getInt(String path,Object...args){

		Object o = get(path,args);
		int    ivalue;

		if(o == null){
			ivalue = 0;
		} else if (o instanceof Integer){
			ivalue = (Integer)o;
		} else if (o instanceof Short){
			ivalue = (Short)o;
		} else if (o instanceof Byte){
			ivalue = (Byte)o;
		} else if (o instanceof String){
			// Numeric text is parsed; a Long or Double value gives 0, not a truncated number.
			ivalue = Utils.parseInt((String)o);
		} else {
			ivalue = 0;
		}
		return ivalue;

	}

	/**
	 * <h1>Get Long value from json</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return long      如果内容为Long, Integer，Short，Byte，String均会返回，如果为String内容无法
	 *                   转换为数字，则返回0;<br>
	 */
	public long getLong(String path,Object...args){

		Object o = get(path,args);
		long   lvalue;
		
		if(o == null){
			lvalue = 0;
		} else if (o instanceof Long){
			lvalue = (Long)o;
		} else if (o instanceof Integer){
			lvalue = (Integer)o;
		} else if (o instanceof Short){
			lvalue = (Short)o;
		} else if (o instanceof Byte){
			lvalue = (Byte)o;
		} else if (o instanceof String){
			lvalue = Utils.parseLong((String)o);
		} else {
			lvalue = 0;
		}
		return lvalue;
    }
	/**
	 * <h1>Get String from json</h1>
	 * <br>【描述】<br>
	 *   long wifi = json.getLong("wifiConfig");
	 *   如果wifiConfig = 0
	 *   则json.getString("wifiConfig")的返回值为"0" 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return String       如果为Integer返回 值的toString();<br>
	 *                      如果为String返回String，没有对应的Key返回null;<br>
	 */
	public String getString(String path,Object...args){

		Object o = get(path,args);
		String stxt = null;

		if(o == null){
			return null;
		}
		if(true == o instanceof String){
            //字符串的处理
            stxt = (String)o;
		} else if(o instanceof Integer){
			//主要用于：wifiConfig = 0时 的处理
			stxt = o.toString();
		}
		return stxt;
	}
	
	/**
	 * <h1>Get String from json</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return String       如果没有返回Key的String "" ;<br>
	 */
	public String getStringNotNull(String path,Object...args){
		String stxt = getString(path,args);
		return (stxt == null?"":stxt);
	}

	/**
	 * <h1>JSON Array's ArrayList</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return     true/false;<br>
	 */
	public Boolean isJSONArray(String path,Object...args){
		return isType("JSONArray", path, args);
	}
	private Boolean isjsonarray(Object obj){
		return istype("JSONArray", obj);
	}

	/**
	 * <h1>JSON Object's HashMap</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return true/false;<br>
	 */
	public Boolean isJSONObject(String path,Object...args){
		return isType("JSONObject", path, args);
	}
	private Boolean isjsonobject(Object obj){
		return istype("JSONObject", obj);
	}

	/**
	 * <h1>数据是否为空</h1>
	 * <br>【描述】<br>
	 * 
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return true/false;<br>
	 */
	public Boolean isNull(String path,Object...args){
		return (null == get(path,args)?true:false);
	}

	private Boolean istring(Object obj){
		return istype("String", obj);
	}

	/**
	 * <h1>字符串的处理</h1>
	 * <br>【描述】<br>
	 *  getString在wifi = 0时返回"0"，用于判断其为字符串
	 *    如：long wifi = json.getLong("wifiConfig");
	 *        wifi = 0
	 *       json.getString("wifiConfig")返回"0"
	 *        检查此时的json是字符到还是数字
	 *       json.isString("wifiConfig")返回false
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return true/false;<br>
	 */	
	public Boolean isString(String path,Object...args){
		return isType("String", path, args);
	}
	
	/**
	 * <h1>json object is type</h1>
	 * <br>【描述】<br>
	 * 
	 * @param type 类型的名称
	 * @param path JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"
	 * @param args JSON路径中的动态参数，如 path="data[%d].data1",args=1<br>
	 * @return true/false;<br>
	 */	
	public Boolean isType(String type, String path,Object...args){
		Object o = get(path,args);
		if(o == null){
			return false;
		}
		if (type != null) {
			return istype(type, o);
		}
		return false;
	}

	private Boolean istype(String type, Object obj){

		if(obj == null){
			return false;
		}
		if (type != null) {
			if(obj.getClass().getName().endsWith(type)){
				return true;
			}
		}
		return false;
	}

	/**
	 * <h1>parse a json string</h1>
	 * <br>【描述】<br>
	 * 
	 * @param  sjson 转化成JSON的JSON格式文本。<br>
	 * @return JSONObject    转换后的值，如果转化异常为空;<br>
	 */
	public JSONObject parse(String sjson){

		// The root is replaced by the parse result, so a failed parse leaves this object holding
		// null and later get and put calls do nothing.
		jroot = null;
		try {
			jroot = new JSONObject(sjson);
		} catch (JSONException e) {
			udebug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
		}
		return jroot;
	}
	private class  JSonArrayname{
		public JSonArrayname(){
		}
		public String key   = null;
		public String name  = null;
		public Boolean     isarray = false;
		public void Set(String sname){
			
			 name = null;
			 key  = null;
			 isarray = false;
			if(sname != null && sname.length() > 0) {

				int    ib = sname.indexOf("[");
				int    ie = sname.indexOf("]");
				name = sname;
				// Requires a non-empty name before "[" and at least one character between the
				// brackets.
				if (ib > 0 && ie > 0 && ib + 1 < ie) {
					name = sname.substring(0, ib);
					key  = sname.substring(ib+1, ie);
				} else if(ib == ie - 1){
					name = sname.substring(0, ib);
					isarray = true;
                }
				if(key != null && key.length() > 0){
					if(key.equals("[]")){
						key = null;
						isarray = true;
					} else if(true == key.startsWith("'")){
						key = key.replace("'", "");
					} else if(true == key.startsWith("\"")){
						key = key.replace("\"", "");
					} else {
						isarray = true;
					}
				}
			}
		}
	}

	/**
	 * <h1>Save and modify json</h1>
	 * <br>【描述】<br>
	 * <pre>
	 * 该方法直接修改json对象。
	 * name为以"."分隔的路径，路径上不存在的节点会被创建。
	 * 如果values只有一个值，则路径的最后一个节点被设置为该值；
	 * 否则values按 "key", value 成对写入路径所指的节点中。
	 * </pre>
	 * @param name   JSON路径，如:"data[1].data1" 或者"data.data1" 或者  "data1"<br>
	 * @param values 保存的字段。例如："name","value"<br>
	 */
	public void put(String name, Object...values){

		if(jroot == null){
			return;
		}
		String  skey = null;
		String  stoken = null;

		JSONObject jtree = jroot;
		JSonArrayname  sarray = new JSonArrayname();
		Boolean        bone_value = false;
		
		// A single value means "set the last path node to this value" instead of "key, value"
		// pairs.
		if(values != null && 1 == values.length){
			bone_value = true;
		}
		try {
			
			if(name != null && name.length() > 0){

				StringTokenizer to = new StringTokenizer(name, ".");
				while (to.hasMoreElements()) {

					stoken = to.nextToken();
					if (stoken == null || stoken.length() <= 0) {
						continue;
					}

					if (jtree == null) {
						return;
					}
					sarray.Set(stoken);
					if(false == sarray.isarray){
						if(to.hasMoreElements() == false && true == bone_value
								&& (sarray.key == null || sarray.key.length() <= 0)){
							jtree.put(sarray.name, values[0]);
							continue;
						}
						if (false == jtree.has(sarray.name)) {
							jtree.put(sarray.name, new JSONObject());
							jtree = jtree.optJSONObject(sarray.name);
                        } else {
                            jtree = jtree.optJSONObject(sarray.name);
                        }
						if (true != (sarray.key == null || sarray.key.length() <= 0)) {
							if(to.hasMoreElements() == false && true == bone_value){
								if (jtree != null) jtree.put(sarray.key, values[0]);
								continue;
							}
							if (false == jtree.has(sarray.key)) {
								jtree.put(sarray.key, new JSONObject());
								jtree = jtree.optJSONObject(sarray.key);
							} else {
								jtree = jtree.optJSONObject(sarray.key);
							}
						}
					} else {
						JSONArray jarray;
						if (sarray.key == null) {
							if (false == jtree.has(sarray.name)) {
								jtree.put(sarray.name, new JSONArray());
								jarray = jtree.optJSONArray(sarray.name);
								// "name[]" always appends a new object to the array, so each call
								// adds an element.
								jtree = new JSONObject();
								jarray.put(jtree);
							} else {
								jarray = jtree.optJSONArray(sarray.name);
								jtree = new JSONObject();
								jarray.put(jtree);
							}
						} else {
							if (false == jtree.has(sarray.name)) {
								jtree.put(sarray.name, new JSONArray());
								jarray = jtree.optJSONArray(sarray.name);
								// A new array is padded with key empty objects, so index key then
								// falls past the end and a new object is appended at that index.
								for(int i = 0;i < Integer.parseInt(sarray.key);i++){
									jarray.put(new JSONObject());
								}
							} else {
								jarray = jtree.optJSONArray(sarray.name);
							}
							// An existing element at the index is reused; a missing one is
							// appended, which lands at the index only when the array is exactly
							// that long.
							if (true != jarray.isNull(Integer.parseInt(sarray.key))) {
								jtree = jarray.optJSONObject(Integer.parseInt(sarray.key));
							} else {
								jtree = new JSONObject();
								jarray.put(jtree);
							}
						}
					}
				}
			}

			if(values != null) {
				// Values are read as pairs: a String becomes the key and the next non-null value
				// is stored under it; nulls are skipped without breaking the pair.
				for (Object obj : values) {
					if (obj == null) {
						continue;
					}
					if (skey == null) {
						if (obj instanceof String) {
							skey = (String) obj;
						}
					} else {
						jtree.put(skey, obj);
						skey = null;
					}
				}
			}
		} catch (JSONException e) {
			udebug.lm(31, "Error %s", e.getMessage());
			e.printStackTrace();
		}
		return;
	}

    /**
     * <h1>Get root Name from json</h1>
     * <br>【描述】<br>
     *
     *  rootName() = "data"
     * @return String 第一个字段的名称，如果没有返回null；<br>
     *
     */
    public String rootName(){

        String s = null;
        if(jroot == null || jroot.names() == null){
            return s;
        }

        try {
            // JSONObject keeps no key order, so the "first" name is whatever names() lists first.
            s = jroot.names().getString(0);
        } catch (JSONException e) {
            udebug.lm(31, "Error %s", e.getMessage());
            e.printStackTrace();
        }
        return s;
    }

	public JSONObject toJSONObject(){
		return jroot;
	}

	@Override
	public String toString(){
		return  Utils.convertJson(jroot);
	}
}
