/*
 * Stand-in for the vendor's crypto and messaging libraries that CCGIServlet loads before the JNI
 * libraries; the servlet calls nothing in them, so each is an empty shared object.
 */
typedef int ccgi_stub_empty;
