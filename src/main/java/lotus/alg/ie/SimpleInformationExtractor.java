package lotus.alg.ie;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.alg.lang.Pair;
import lotus.alg.util.ClassUtil;

/**
 * @ClassName      信息提取器
 */
public class SimpleInformationExtractor{

  /**
   * 根据正则表达式从文本中提取信息 及其 键值对
   * 
   * @param txt  待提取的文本
   * @param regex  提取的正则表达式
   * @param groupKeys  分组对象的键；也是bean中字段名
   * @param retType  提取结果类型：是另外一个类
   * @return
   * @throws Exception
   */
  public <T> List<T> regexExtract(String txt,String regex,String[] groupKeys,Class<T> retType) throws Exception {
    // A null result means the pattern never matched, so the caller gets an empty list rather than
    // null.
    List<List<Pair<String, String>>> kvss = regexExtract(txt,regex,groupKeys);
    List<T> ret = new ArrayList<>();
    // 没有匹配时返回空列表
    if(kvss == null) return ret;
    Field[] publicFields = retType.getFields();
    Map<String,Field> nameToField = new HashMap<>();
    // Only public fields are looked up, so a group key that names a non-public or missing field is
    // ignored.
    for(Field f:publicFields) nameToField.put(f.getName(), f);
    for(List<Pair<String, String>> kvs:kvss){
      // Each match needs a fresh instance through the no-argument constructor, so retType must
      // have one.
      T t = retType.newInstance();
      for(Pair<String, String> kv:kvs){
        Field f = nameToField.get(kv.first);
        if(f != null){
          ClassUtil.setClassProperty(t,f,kv.second);
        }
      }
      ret.add(t);
    }
    return ret;
  }
  /**
   * 根据正则表达式从文本中提取信息 及其 键值对
   * 
   * @param txt  待提取的文本
   * @param regex  提取的正则表达式
   * @param groupKeys  分组对象的键；如果为null，表示不提取这个分组
   * @return  提取结果
   * @throws Exception
   */
  public List<List<Pair<String, String>>> regexExtract(String txt,String regex,String[] groupKeys) throws Exception{
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(txt);
    List<List<Pair<String, String>>> kvkvs = null;
    while(m.find()){
      if(kvkvs == null) kvkvs = new ArrayList<List<Pair<String,String>>>();
      // Every capture group needs a key slot, so a pattern with more groups than keys is rejected
      // at the first match.
      if(m.groupCount() > groupKeys.length) throw new Exception("group count should be less/equal to group keys.");
      List<Pair<String, String>> kvs = new ArrayList<Pair<String,String>>();
      // groupKeys[index] names capture group index+1; group 0, the whole match, has no key.
      for(int index=0;index < m.groupCount();index++){
          String groupName = groupKeys[index];
          if(groupName == null) continue;
          String groupVal = m.group(index+1);
          // An unmatched optional group yields null, and a blank value is dropped after trimming,
          // so neither gives a pair.
          if(groupVal == null) continue;
          groupVal = groupVal.trim(); 
          if(!groupVal.isEmpty()){
              kvs.add(new Pair<String, String>(groupName, groupVal));
          }
      }
      kvkvs.add(kvs);
    }
    // Stays null when nothing matched, and a match whose groups are all blank or skipped still
    // adds an empty list.
    return kvkvs;
  }
  

}
