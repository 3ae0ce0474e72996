package edu.garvodor.hcs.ppw.analysis;

import java.util.HashMap;

/**
 * The built-in table of the UPC, SHMEM and MPI operations: for each operation name, its language
 * and its event type. The types are bit values: 1024 global synchronization, 2048 collective, 16
 * and 32 point-to-point synchronization, 64 and 256 send or put transfers, 128 and 512 receive or
 * get transfers; the rest are other kinds. A name that is not in the table, such as a user
 * function, has type 0 and the language "".
 */
public class EventTypeMapper {
	static final Object[][] table = {
		{"upc", 1024, "upc_barrier upc_notify upc_wait"},
		{"upc", 2048, "upc_all_broadcast upc_all_scatter upc_all_gather upc_all_gather_all upc_all_exchange upc_all_permute upc_all_reduce upc_all_prefix_reduce"},
		{"upc", 64, "upc_memput upc_memset"},
		{"upc", 128, "upc_memget"},
		{"upc", 4, "upc_memget_local upc_memput_local"},
		{"upc", 8, "upc_fence"},
		{"upc", 16, "upc_lock upc_unlock upc_lock_attempt"},
		{"upc", 32, "upc_waitsync upc_waitsync_all"},
		{"upc", 4096, "upc_alloc upc_global_alloc upc_all_alloc upc_free upc_all_lock_alloc upc_global_lock_alloc"},
		{"upc", 8192, "upc_memcpy"},
		{"upc", 16384, "upc_global_exit"},
		{"shmem", 1024, "shmem_barrier_all shmem_barrier"},
		{"shmem", 2048, "shmem_broadcast32 shmem_broadcast64 shmem_collect32 shmem_collect64 shmem_fcollect32 shmem_fcollect64"},
		{"shmem", 64, "shmem_putmem shmem_put32 shmem_put64 shmem_put128"},
		{"shmem", 128, "shmem_getmem shmem_get32 shmem_get64 shmem_get128"},
		{"shmem", 8, "shmem_fence shmem_quiet"},
		{"shmem", 16, "shmem_set_lock shmem_clear_lock shmem_test_lock"},
		{"shmem", 32, "shmem_wait shmem_wait_until"},
		{"shmem", 4096, "shmalloc shfree shmem_malloc shmem_free"},
		{"shmem", 16384, "start_pes shmem_init shmem_finalize"},
		{"mpi", 1024, "MPI_Barrier MPI_Win_fence"},
		{"mpi", 2048, "MPI_Bcast MPI_Reduce MPI_Allreduce MPI_Gather MPI_Allgather MPI_Scatter MPI_Alltoall MPI_Scan MPI_Reduce_scatter"},
		{"mpi", 64, "MPI_Put MPI_Accumulate"},
		{"mpi", 128, "MPI_Get"},
		{"mpi", 256, "MPI_Send MPI_Bsend MPI_Ssend MPI_Rsend MPI_Isend MPI_Ibsend MPI_Issend MPI_Irsend MPI_Sendrecv"},
		{"mpi", 512, "MPI_Recv MPI_Irecv"},
		{"mpi", 32, "MPI_Wait MPI_Waitall MPI_Waitany MPI_Waitsome"},
		{"mpi", 4096, "MPI_Alloc_mem MPI_Free_mem"},
		{"mpi", 16384, "MPI_Init MPI_Finalize"},
	};

	/** Operation name to its row of the table. */
	HashMap rows = new HashMap();

	public EventTypeMapper() {
		for (int i = 0; i < table.length; i++) {
			String[] names = ((String) table[i][2]).split(" ");
			for (int j = 0; j < names.length; j++) {
				rows.put(names[j], table[i]);
			}
		}
	}

	public int getEventType(String opName) {
		Object[] row = (Object[]) rows.get(opName);
		return (row == null ? 0 : ((Integer) row[1]).intValue());
	}

	/**
	 * The language name, as the PAR files name it; never null.
	 */
	public String getEventLang(String opName) {
		Object[] row = (Object[]) rows.get(opName);
		return (row == null ? "" : (String) row[0]);
	}

	public String getEventTypeName(int type) {
		switch (type) {
			case 4: return "Local access";
			case 8: return "Fence";
			case 16: return "Lock";
			case 32: return "Point-to-point sync";
			case 64: return "Put";
			case 128: return "Get";
			case 256: return "Send";
			case 512: return "Receive";
			case 1024: return "Global sync";
			case 2048: return "Collective";
			case 4096: return "Memory management";
			case 8192: return "Shared copy";
			case 16384: return "Setup";
			default: return "Other";
		}
	}
}
