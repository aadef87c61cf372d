/*
 * Stands in for the host platform's user service; the plug-in only carries it along.
 */
package kd.bos.service;

public interface IUserService {
}
