/*
 * An injectable class with no members, which Hilt builds without dependencies.
 */
package repository

import javax.inject.Inject

class LibraryRepository @Inject constructor()
