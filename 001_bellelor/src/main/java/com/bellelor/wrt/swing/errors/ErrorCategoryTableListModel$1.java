package com.bellelor.wrt.swing.errors;

/**
 * Has no fields or methods; none of the classes here use it.
 */
class ErrorCategoryTableListModel$1 {
}
