/*
 * Declares the XWiki component role for a Sympa mailing-list wrapper: setup, list queries and
 * membership changes take and return untyped maps, alongside string encryption and decryption
 * helpers.
 */
package org.ow2.sympa;

import java.util.Map;

import org.xwiki.component.annotation.Role;

@Role
public interface SympaWrapper
{
    Map init(Map parameters);
    
    Map getUserLists(String user);
    
    Map getLists(String user);
    
    Map getInfo(Map parameters);
    
    Map getListSubscribers(Map parameters);

    Map createList(Map parameters);
    
    Map addUserToList(Map parameters);
    
    Map removeUserFromList(Map parameters);
    
    Map amI(Map parameters);
    
    String encrypt(String input);
    
    String decrypt(String input);

}
