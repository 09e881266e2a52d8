/*
 * Keeps items and groups in two maps keyed by the name each one reports, so adding an entry under
 * a name already present replaces the earlier entry. Lookups by name return null for names never
 * added.
 */
package com.dalnobex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Registry {
    Map<String, Item> itemsByName =  new HashMap<>();
    Map<String, Group> groupsByName=  new HashMap<>();

    Registry(){

    }
    public Group getGroup(String name){
       return groupsByName.get(name);
    }
    public Item getItem(String name){
       return itemsByName.get(name);
    }
    void addGroup(Group group){
         groupsByName.put(group.getName(),group);
    }
    void addItem(Item item){
        itemsByName.put(item.getName(),item);
    }

   public boolean hasGroup(String name) {
      return groupsByName.containsKey(name);
    }



   /**
    * Scans every group and collects the names of those whose type equals the given string. The
    * order follows HashMap iteration, which is unspecified, and the list is empty when nothing
    * matches.
    */
   List<String> listGroupNames(String name)  {
        List<String>  groupNames=new ArrayList<>();
        for (Group group:groupsByName.values()) {
            if(group.getType().equals(name)){
                groupNames.add(group.getName());
            }
        }
         return groupNames;
    }
}
